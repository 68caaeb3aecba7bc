package com.tordetor;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToLongFunction;

/**
 * Marks painted onto the bank grid: stack values for high-value stacks and
 * the after-tax profit percent against a known cost.
 */
public final class BankView
{
	// GE tax: items under 50gp sell tax-free, otherwise 2% capped at 5M.
	static final long TAX_FREE_UNDER = 50;
	static final long TAX_CAP = 5_000_000;

	/** The mode cycle one button walks. */
	public enum Mode
	{
		OFF("Off"), VALUE("High value"), SELL("To sell");

		private final String label;

		Mode(String label)
		{
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}

		/** Off -> High value -> To sell -> Off. */
		public Mode next()
		{
			// Wraps from the last mode back to the first.
			return values()[(ordinal() + 1) % values().length];
		}
	}


	/** A per-slot mark: its text and a tone. */
	public static final class Mark
	{
		// The bare mark text: "72K", "+310%".
		public final String label;

		// +1 gain, 0 neutral, -1 loss.
		public final int tone;

		Mark(String label, int tone)
		{
			this.label = label;
			this.tone = tone;
		}
	}

	private BankView() {}

	// Price minus GE tax; a negative price nets nothing.
	static long afterTax(long price)
	{
		if (price < TAX_FREE_UNDER)
		{
			return Math.max(0, price);
		}
		// 2% tax, since price/50 is 2% of the price. 1,000 nets 980; 49 is tax-free; 300,000,000
		// would owe 6,000,000, but the 5,000,000 cap leaves 295,000,000.
		return price - Math.min(TAX_CAP, price / TAX_FREE_UNDER);
	}

	// Short truncated magnitude (180M -> "180M", 1.2B -> "1.2B", 850 -> "850").
	static String compact(long gp)
	{
		// The sign is dropped, so -72,000 shows as "72K".
		long abs = Math.abs(gp);
		if (abs >= 1_000_000_000)
		{
			return oneDecimal(abs / 1_000_000_000.0) + "B";
		}
		if (abs >= 1_000_000)
		{
			return oneDecimal(abs / 1_000_000.0) + "M";
		}
		if (abs >= 1_000)
		{
			// Thousands show no decimal: 72,999 shows "72K".
			return (abs / 1_000) + "K";
		}
		return Long.toString(abs);
	}

	// One decimal, truncated (2.449 -> "2.4"); a whole number drops the dot.
	private static String oneDecimal(double v)
	{
		// Floors rather than rounds: 1.99B shows "1.9B", and 2.0 shows "2".
		long tenths = (long) Math.floor(v * 10.0);
		return (tenths % 10) == 0 ? Long.toString(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
	}

	/**
	 * Value marks: every stack whose price times quantity reaches
	 * {@code minStackGp} (at least 1) gets its compact value, tone 0.
	 */
	static Map<Integer, Mark> valueMarks(Map<Integer, Integer> qtyById, ToLongFunction<Integer> priceOf,
		long minStackGp)
	{
		if (qtyById == null || qtyById.isEmpty() || priceOf == null)
		{
			return Collections.emptyMap();
		}
		Map<Integer, Mark> out = new HashMap<>();
		for (Map.Entry<Integer, Integer> e : qtyById.entrySet())
		{
			if (e.getKey() == null || e.getValue() == null || e.getValue() <= 0)
			{
				continue;
			}
			long price = Math.max(0, priceOf.applyAsLong(e.getKey()));
			// For example, a price of 12,000 × 6 units = 72,000, which shows "72K".
			long stack = price * e.getValue();
			if (price <= 0 || stack < Math.max(1, minStackGp))
			{
				continue;
			}
			out.put(e.getKey(), new Mark(compact(stack), 0));
		}
		return out;
	}

	/**
	 * Profit marks: the after-tax sell price against the cost per unit, as a
	 * rounded percent. Positive tone for a gain, negative for a loss.
	 */
	static Map<Integer, Mark> profitMarks(Collection<Integer> ids, ToLongFunction<Integer> priceOf,
		ToLongFunction<Integer> costOf)
	{
		if (ids == null || ids.isEmpty() || priceOf == null || costOf == null)
		{
			return Collections.emptyMap();
		}
		Map<Integer, Mark> out = new HashMap<>();
		for (Integer id : ids)
		{
			if (id == null)
			{
				continue;
			}
			long cost = costOf.applyAsLong(id);
			long price = priceOf.applyAsLong(id);
			if (cost <= 0 || price <= 0)
			{
				continue; // no known cost or price: nothing is marked
			}
			long keep = afterTax(price) - cost;
			// For example, a price of 1,000 nets 980; against a cost of 800 that keeps 180, so
			// 22.5 rounds to "+23%".
			long pct = Math.round(keep * 100.0 / cost);
			String label = (pct > 0 ? "+" : "") + pct + "%";
			// Tone follows the exact gp kept, not the rounded percent, so a tiny loss can read
			// "0%" with tone -1.
			out.put(id, new Mark(label, keep > 0 ? 1 : keep < 0 ? -1 : 0));
		}
		return out;
	}

}
