/*
 * Filters FatSpread entries: ALL accepts any non-null entry, BUSY accepts those with a 5-minute
 * volume of at least 100 or at least 40 clears per hour, and PRICEY accepts those with a bid of
 * 50000 or more that are not busy.
 */
package com.tordetor;

public enum FatStyle
{
	ALL,
	BUSY,
	PRICEY;

	public static final int BUSY_VOLUME_5M = 100;

	public static final double BUSY_CLEARS_PER_HOUR = 40.0;

	public static final int PRICEY_BID = 50000;

	public boolean matches(TordeTorApi.FatSpread f)
	{
		if (f == null)
		{
			return false;
		}
		if (this == ALL)
		{
			return true;
		}
		boolean busy = f.getVolume5m() >= BUSY_VOLUME_5M
			|| f.getClearsPerHour() >= BUSY_CLEARS_PER_HOUR;
		if (this == BUSY)
		{
			return busy;
		}
		return f.getBid() >= PRICEY_BID && !busy;
	}
}
