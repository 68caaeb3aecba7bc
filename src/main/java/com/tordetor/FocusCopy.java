/*
 * Pricing arithmetic and short display strings for dips, fat spreads and placed flips. Tax is 2%
 * of the sale price, zero below 50 gp and capped at 5,000,000; profit per item is the sale price
 * after tax minus the buy price.
 */
package com.tordetor;

final class FocusCopy
{
	private FocusCopy()
	{
	}

	static long dipAsk(long buyPrice)
	{
		if (buyPrice <= 0)
		{
			return 0;
		}
		// Aims for 20% above the buy price, grossed up for the 2% tax, and at least one gp above
		// it; e.g. 1000 gives round(1224.49) = 1224.
		return Math.max(buyPrice + 1, Math.round(buyPrice * 1.2 / 0.98));
	}

	static String dipPct(TordeTorApi.Dip d)
	{
		if (d == null)
		{
			return "";
		}
		// Shows the dip fraction as a whole negative percent; e.g. 0.234 becomes "-23%".
		String pct = String.format("-%.0f%%", d.getDip() * 100);
		return d.isAlchFloor() ? pct + " alch" : pct;
	}

	static String dipWhy(TordeTorApi.Dip d)
	{
		return dipPct(d);
	}

	static String dipPrices(TordeTorApi.Dip d)
	{
		if (d == null)
		{
			return "";
		}
		return PriceFormat.gp(d.getPrice()) + "->" + PriceFormat.gp(dipAsk(d.getPrice()))
			+ " | usual " + PriceFormat.gp(d.getMedian30());
	}

	static long taxGp(long sell)
	{
		if (sell < 50)
		{
			return 0;
		}
		// Example: 1,000,000 gives 20,000; integer division floors, so 99 gives 1.
		return Math.min(5_000_000L, sell * 2 / 100);
	}

	static long kept(long sell)
	{
		if (sell <= 0)
		{
			return 0;
		}
		return sell - taxGp(sell);
	}

	static int in10(Double probability)
	{
		if (probability == null || probability.isNaN())
		{
			return -1;
		}
		// Scales a probability to a score from 0 to 10, e.g. 0.46 gives round(4.6) = 5; values
		// outside 0..1 are clamped.
		return (int) Math.max(0, Math.min(10, Math.round(probability * 10)));
	}

	static String priceToday(Double zScore)
	{
		if (zScore == null || zScore.isNaN())
		{
			return "";
		}
		// A z-score of exactly -1 or +1 already counts as below or above usual.
		if (zScore <= -1)
		{
			return "Below usual";
		}
		if (zScore >= 1)
		{
			return "Above usual";
		}
		return "About usual";
	}

	static long eachProfit(long buy, long sell)
	{
		if (buy <= 0 || sell <= 0)
		{
			// Long.MIN_VALUE marks missing prices, kept apart from any real profit or loss.
			return Long.MIN_VALUE;
		}
		return kept(sell) - buy;
	}

	static String fatWhy(TordeTorApi.FatSpread f)
	{
		if (f == null)
		{
			return "";
		}
		return PriceFormat.gp(f.getMarginPerUnit()) + "/ea | full "
			+ PriceFormat.gpCompact(f.getDreamGp());
	}

	static String fatPrices(TordeTorApi.FatSpread f)
	{
		if (f == null)
		{
			return "";
		}
		return PriceFormat.gp(f.getBid()) + "->" + PriceFormat.gp(f.getAsk())
			+ " x" + PriceFormat.gp(f.getDreamUnits());
	}

	static String fatMarket(TordeTorApi.FatSpread f)
	{
		if (f == null)
		{
			return "";
		}
		if (f.getMarketHint() != null && !f.getMarketHint().isEmpty())
		{
			return f.getMarketHint();
		}
		return f.getMarket() == null ? "" : f.getMarket();
	}

	static String flipLine(TordeTorApi.PlacedFlip flip)
	{
		if (flip == null)
		{
			return "";
		}
		// Flips with status "selling" show sold progress; every other status shows bought
		// progress.
		if ("selling".equals(flip.getStatus()))
		{
			return "sell " + PriceFormat.gp(flip.getAsk()) + " | " + flip.getSold()
				+ "/" + flip.getUnits();
		}
		return PriceFormat.gp(flip.getBid()) + "->" + PriceFormat.gp(flip.getAsk())
			+ " | " + flip.getBought() + "/" + flip.getUnits();
	}
}
