package com.tordetor;

/** What the right-click copy entries put on the clipboard, built from the
 *  per-item quote. */
final class MenuCopy
{
	private MenuCopy() {}

	/** Quote copy: buy and sell in gp, profit each after tax, fill odds as
	 *  X in 10, today's price word and the buy limit. Parts without data are
	 *  left out rather than printed. */
	static String priceCheck(String name, TordeTorApi.ItemQuote q)
	{
		// No quote, or neither price above 0, gives the no-trades line.
		if (q == null || (q.getBuy() <= 0 && q.getSell() <= 0))
		{
			return label(name) + ": no recent trades.";
		}
		StringBuilder s = new StringBuilder(label(name))
			.append(": buy ").append(PriceFormat.gp(q.getBuy()))
			.append(" · sell ").append(PriceFormat.gp(q.getSell()));
		long each = FocusCopy.eachProfit(q.getBuy(), q.getSell());
		// Long.MIN_VALUE is taken as no profit figure, and the part is left out.
		if (each != Long.MIN_VALUE)
		{
			s.append(" · ").append(signed(each)).append(" each after tax");
		}
		TordeTorApi.Analytics a = q.getAnalytics();
		int odds = a == null ? -1 : FocusCopy.in10(a.getFillProb());
		// A negative odds value means no fill probability, so the part is left out.
		if (odds >= 0)
		{
			s.append(" · fills ").append(odds).append(" in 10");
		}
		String today = a == null ? "" : FocusCopy.priceToday(a.getZScore24h());
		if (!today.isEmpty())
		{
			s.append(" · ").append(today.toLowerCase());
		}
		if (q.getLimit() > 0)
		{
			s.append(" · limit ").append(PriceFormat.gp(q.getLimit()));
		}
		return s.toString();
	}

	/** What the held stack would fetch after tax at the current sell price,
	 *  what high alching it would give and whether that beats selling. A stack
	 *  over four times the buy limit warns that selling it drags the price
	 *  down. */
	static String sellValue(String name, long qty, TordeTorApi.ItemQuote q)
	{
		if (qty <= 0)
		{
			return "You have no " + label(name) + " in your bag or bank.";
		}
		String head = PriceFormat.gp(qty) + " × " + label(name);
		if (q == null || q.getSell() <= 0)
		{
			return head + ": no recent trades.";
		}
		// Prefers the quote's own after-tax sell price and computes one from the sell price only
		// when that is 0 or less.
		long keepEach = q.getAfterTaxSell() > 0 ? q.getAfterTaxSell() : BankView.afterTax(q.getSell());
		StringBuilder s = new StringBuilder(head).append(": sells for about ")
			.append(BankView.compact(keepEach * qty)).append(" after tax (")
			.append(PriceFormat.gp(keepEach)).append(" each)");
		Integer alch = q.getHighalch();
		if (alch != null && alch > 0)
		{
			long alchTotal = alch * qty;
			s.append(". High alch ").append(BankView.compact(alchTotal));
			// Compared per item: the alch value against what one item keeps after tax.
			if (alch > keepEach)
			{
				s.append(", better than selling");
			}
		}
		// 4L keeps the product in long arithmetic. With a limit of 100, 401 items warn and 400 do
		// not.
		if (q.getLimit() > 0 && qty > q.getLimit() * 4L)
		{
			s.append(". Selling this much will push the price down");
		}
		return s.append('.').toString();
	}

	/** One GE slot's judgment: what to do about its offer price against the
	 *  market, and what that nets. kind says which way the market moved. */
	static String slotCall(String name, boolean buy, long offerPrice, int filled, int total,
		TordeTorApi.ItemQuote q, OfferAlert.Kind kind)
	{
		String item = label(name);
		// Progress shows only when total is above 0.
		String progress = total > 0
			? " (" + PriceFormat.gp(filled) + "/" + PriceFormat.gp(total) + " done)" : "";
		if (q == null || offerPrice <= 0)
		{
			return item + progress + ": no live price to judge this offer by yet.";
		}
		long keep = q.getAfterTaxSell() > 0 ? q.getAfterTaxSell() : BankView.afterTax(q.getSell());
		// The kinds are checked in this order; any other kind, null included, falls to the hold
		// line for the offer's side.
		if (kind == OfferAlert.Kind.BUY_RAISE)
		{
			// The margin here is what one item bought at the new buy price keeps when sold after
			// tax.
			return "± Reprice " + item + progress + ": people are now paying "
				+ PriceFormat.gp(q.getBuy()) + ", " + pct(q.getBuy(), offerPrice)
				+ " over your " + PriceFormat.gp(offerPrice) + ". Raise toward "
				+ PriceFormat.gp(q.getBuy()) + " or it may not fill" + marginTail(keep - q.getBuy()) + ".";
		}
		if (kind == OfferAlert.Kind.SELL_LOWER)
		{
			return "± Reprice " + item + progress + ": people are now selling at "
				+ PriceFormat.gp(q.getSell()) + ", " + pct(offerPrice, q.getSell())
				+ " under your " + PriceFormat.gp(offerPrice) + ". Lower toward "
				+ PriceFormat.gp(q.getSell()) + " to sell; you keep " + PriceFormat.gp(keep) + " each.";
		}
		if (kind == OfferAlert.Kind.MARGIN_CRUSH)
		{
			return "✕ Pull " + item + progress + ": after tax there is almost nothing left at "
				+ PriceFormat.gp(offerPrice) + ". Cancel it, or hold the items until the price recovers.";
		}
		if (buy)
		{
			return "✓ Hold " + item + progress + ": your " + PriceFormat.gp(offerPrice)
				+ " is in line with the market (" + PriceFormat.gp(q.getBuy()) + ")"
				+ marginTail(keep - offerPrice) + ".";
		}
		return "✓ Hold " + item + progress + ": your " + PriceFormat.gp(offerPrice)
			+ " is in line with the market (" + PriceFormat.gp(q.getSell()) + "). You keep "
			+ PriceFormat.gp(BankView.afterTax(offerPrice)) + " each.";
	}

	private static String marginTail(long each)
	{
		// A zero margin adds nothing to the line.
		if (each == 0)
		{
			return "";
		}
		return ". Selling at today's price makes " + signed(each) + " each after tax";
	}

	/** (high - low)/low as a percentage, one decimal under 10 else whole. */
	private static String pct(long high, long low)
	{
		if (low <= 0)
		{
			return "";
		}
		// Example: pct(105, 100) gives "5.0%" and pct(125, 100) gives "25%"; a low of 0 or less
		// returns "" before any division.
		double p = (high - low) * 100.0 / low;
		return (p < 10 ? String.format("%.1f", p) : String.valueOf(Math.round(p))) + "%";
	}

	private static String signed(long v)
	{
		// Only positive values get a '+'; zero gets none.
		return (v > 0 ? "+" : "") + PriceFormat.gp(v);
	}

	private static String label(String name)
	{
		return name == null || name.isEmpty() ? "That item" : name;
	}
}
