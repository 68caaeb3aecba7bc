package com.tordetor;

/**
 * One slot's profit estimate, with a label telling what the figure rests on.
 */
final class SlotProfit
{
	/** Total profit in gp over all units. */
	final long gp;
	/** What the gp figure rests on: "on what you paid" or "if sold now". */
	final String label;

	private SlotProfit(long gp, String label)
	{
		this.gp = gp;
		this.label = label;
	}

	/** Buy side: after-tax sell price minus the buy price, per unit. */
	static SlotProfit forBuy(int total, long price, long afterTaxSell)
	{
		// Any non-positive input gives null, not zero profit; callers must check.
		if (total <= 0 || price <= 0 || afterTaxSell <= 0)
		{
			return null;
		}
		// Example: 10 units bought at 100, after-tax sell 120, gives +200.
		long gp = clamp((afterTaxSell - price) * total);
		return new SlotProfit(gp, "if sold now");
	}

	/** Sell side: the after-tax list price minus what was paid, per unit. */
	static SlotProfit forSell(int total, long price, long paidEach)
	{
		if (total <= 0 || price <= 0 || paidEach <= 0)
		{
			return null;
		}
		long gp = clamp((BankView.afterTax(price) - paidEach) * total);
		return new SlotProfit(gp, "on what you paid");
	}

	String text()
	{
		// clamp keeps gp above Long.MIN_VALUE, so Math.abs never stays negative here.
		return (gp > 0 ? "+" : gp < 0 ? "-" : "") + BankView.compact(Math.abs(gp));
	}

	// keep the value within +/- (2^61 - 1)
	private static long clamp(long v)
	{
		final long cap = (1L << 61) - 1;
		return Math.max(-cap, Math.min(cap, v));
	}
}
