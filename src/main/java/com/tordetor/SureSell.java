package com.tordetor;

/**
 * Sure-sell estimates from an item's 5-minute volume and unit margin.
 */
public final class SureSell
{
	/** 5-minute volume under which an item is too thin to plan. */
	public static final int MIN_VOLUME_5M = 30;
	/** The soon-fill window, in minutes. */
	public static final int SOON_MINUTES = 15;

	private SureSell()
	{
	}

	/**
	 * How many units clear within the window: the 5-minute volume projected to
	 * the window, capped by the Dream units or else the buy limit. 0 if the item
	 * can't be planned.
	 */
	public static int soonQty(TordeTorApi.FatSpread f)
	{
		if (!tradable(f))
		{
			return 0;
		}
		// A Dream position wins over the buy limit even when the limit is smaller.
		int cap = f.getDreamUnits() > 0 ? f.getDreamUnits() : f.getLimit();
		// Multiplying before dividing keeps precision: volume 31 gives 93, where dividing first
		// gives 90.
		int pace = f.getVolume5m() * SOON_MINUTES / 5;
		return Math.max(0, Math.min(cap, pace));
	}

	/**
	 * Minutes to clear {@link #soonQty} at the 5-minute volume rate, at least 1
	 * (-1 if volume or qty is 0).
	 */
	public static int minutes(TordeTorApi.FatSpread f)
	{
		int qty = soonQty(f);
		if (qty <= 0 || f.getVolume5m() <= 0)
		{
			return -1;
		}
		double perMinute = f.getVolume5m() / 5.0;
		// Example: qty 100 at volume 40 is 8 per minute, 12.5, so 13 minutes.
		return Math.max(1, (int) Math.ceil(qty / perMinute));
	}

	/** Profit if the {@link #soonQty} units clear at the unit margin. */
	public static long soonProfit(TordeTorApi.FatSpread f)
	{
		int qty = soonQty(f);
		if (qty <= 0)
		{
			return 0;
		}
		// Zero when soonQty is zero, since the item can't be planned.
		return f.getMarginPerUnit() * qty;
	}

	/** A plan needs a positive unit margin and enough 5-minute volume. */
	private static boolean tradable(TordeTorApi.FatSpread f)
	{
		if (f == null || f.getMarginPerUnit() <= 0 || f.getVolume5m() < MIN_VOLUME_5M)
		{
			return false;
		}
		// a plan needs a stock to clear: a Dream position, or the buy limit
		return f.getDreamUnits() > 0 || f.getLimit() > 0;
	}
}
