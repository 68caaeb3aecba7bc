/*
 * Turns a Signal into short display strings: an action label, a strength reason from the 24-hour
 * z-score, price guidance and a hint line. A side of "cheap" means a dip and any other side is
 * treated as a spike. A null signal gives "Watch" or empty text.
 */
package com.tordetor;

final class DayTradeCopy
{
	private DayTradeCopy()
	{
	}

	static String action(TordeTorApi.Signal s)
	{
		if (s == null)
		{
			return "Watch";
		}
		return "cheap".equals(s.getSide()) ? "Buy dip" : "Sell spike";
	}

	static String reason(TordeTorApi.Signal s)
	{
		if (s == null)
		{
			return "";
		}
		double z = s.getZScore24h();
		double abs = Math.abs(z);
		String strength;
		// Strength uses the absolute z-score, so -2.7 and +2.7 are both strong; values from 1.5 up
		// to just under 2.5 are solid.
		if (abs >= 2.5)
		{
			strength = "strong";
		}
		else if (abs >= 1.5)
		{
			strength = "solid";
		}
		else
		{
			strength = "mild";
		}
		if ("cheap".equals(s.getSide()))
		{
			return strength + " dip | z " + formatZ(z) + " vs 24h";
		}
		return strength + " spike | z " + formatZ(z) + " vs 24h";
	}

	static String prices(TordeTorApi.Signal s)
	{
		if (s == null)
		{
			return "";
		}
		if ("cheap".equals(s.getSide()))
		{
			return "buy <= " + PriceFormat.gp(s.getBuy()) + " -> sell " + PriceFormat.gp(s.getSell());
		}
		return "sell >= " + PriceFormat.gp(s.getSell()) + " (bid " + PriceFormat.gp(s.getBuy()) + ")";
	}

	static String hint(TordeTorApi.Signal s)
	{
		if (s == null)
		{
			return "";
		}
		if (s.getHint() != null && !s.getHint().isEmpty())
		{
			return s.getHint();
		}
		// Falls back to the market text when the hint is null or empty.
		if (s.getMarket() != null && !s.getMarket().isEmpty())
		{
			return s.getMarket();
		}
		return "";
	}

	private static String formatZ(double z)
	{
		// Always shows the sign and one decimal place; e.g. 1.94 becomes "+1.9".
		return String.format("%+.1f", z);
	}
}
