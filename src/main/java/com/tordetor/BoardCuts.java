package com.tordetor;

/**
 * The one definition of which rows the board shows.
 */
public final class BoardCuts
{
	/** Bids below this are cheap. */
	public static final int CHEAP_BID = 10_000;
	/** Fewer clears per hour than this is slow. */
	public static final double SLOW_CLEARS_PER_HOUR = 20.0;
	/** The minimum dream profit for the "best" lane. */
	public static final long BEST_DREAM_GP = 5_000_000;
	/** Dips under this daily volume are slow. */
	public static final long SLOW_DAILY_VOLUME = 2_000;

	private BoardCuts() {}

	/** true = the fat row survives this lane's cuts. */
	public static boolean fat(TordeTorApi.FatSpread f, boolean hideCheap, boolean hideSlow, boolean best)
	{
		if (f == null)
		{
			return false;
		}
		// The boundary is strict: a bid of exactly 10,000 is not cheap, and exactly 20.0 clears
		// per hour is not slow.
		boolean cheap = f.getBid() < CHEAP_BID;
		// The "best" lane applies the cheap and slow cuts whatever the hide flags say.
		if ((hideCheap || best) && cheap)
		{
			return false;
		}
		boolean slow = f.getClearsPerHour() < SLOW_CLEARS_PER_HOUR;
		if ((hideSlow || best) && slow)
		{
			return false;
		}
		if (best && f.getDreamGp() < BEST_DREAM_GP)
		{
			return false;
		}
		return true;
	}

	/** true = the dip row survives the cheap/slow cuts ("best" has no dip knob). */
	public static boolean dip(TordeTorApi.Dip d, boolean hideCheap, boolean hideSlow)
	{
		if (d == null)
		{
			return false;
		}
		// Unlike fat rows, dips are judged on their price and daily volume rather than bid and
		// clears.
		if (hideCheap && d.getPrice() < CHEAP_BID)
		{
			return false;
		}
		if (hideSlow && d.getDailyVolume() < SLOW_DAILY_VOLUME)
		{
			return false;
		}
		return true;
	}
}
