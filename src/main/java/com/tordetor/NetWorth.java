package com.tordetor;

/**
 * A pure view over the net worth inputs: negative inputs clamp to zero, bank
 * items count only when the bank is counted and seen, and sums saturate.
 */
final class NetWorth
{
	final long cashGp;
	final long inventoryCashGp;
	final long invItemsGp;
	final long wornGp;
	final long bankItemsGp;
	final long offersGp;
	final boolean bankItemsSeen;
	final boolean bankCounted;
	final long invGeGp;
	final long totalGp;
	final long sessionDeltaGp;
	final boolean sessionArmed;

	/**
	 * totalGp counts cashGp while invGeGp counts inventoryCashGp; neither sum takes both.
	 */
	NetWorth(long cashGp, long inventoryCashGp, long invItemsGp, long wornGp,
		long bankItemsGp, long offersGp, boolean bankItemsSeen, boolean bankCounted,
		long sessionDeltaGp, boolean sessionArmed)
	{
		this.cashGp = Math.max(0L, cashGp);
		this.inventoryCashGp = Math.max(0L, inventoryCashGp);
		this.invItemsGp = Math.max(0L, invItemsGp);
		this.wornGp = Math.max(0L, wornGp);
		this.bankCounted = bankCounted;
		// Bank items are zeroed when the bank is not counted, and add to totalGp only when it is
		// also seen.
		this.bankItemsGp = bankCounted ? Math.max(0L, bankItemsGp) : 0L;
		this.offersGp = Math.max(0L, offersGp);
		this.bankItemsSeen = bankCounted && bankItemsSeen;
		this.invGeGp = sum(this.inventoryCashGp, this.invItemsGp, this.offersGp);
		this.totalGp = sum(this.cashGp, this.invItemsGp, this.wornGp,
			this.bankItemsSeen ? this.bankItemsGp : 0L, this.offersGp);
		// The session delta is kept as given, neither clamped nor saturated, so it can be
		// negative.
		this.sessionDeltaGp = sessionDeltaGp;
		this.sessionArmed = sessionArmed;
	}

	private static long sum(long... parts)
	{
		long total = 0L;
		for (long p : parts)
		{
			total += p;
			// Saturate so a pathological value can never wrap into a negative
			// total.
			if (total < 0L)
			{
				return Long.MAX_VALUE >> 2;
			}
		}
		return total;
	}

	static NetWorth empty()
	{
		// Counts the bank but has not seen it, so the bank adds nothing to the total.
		return new NetWorth(0L, 0L, 0L, 0L, 0L, 0L, false, true, 0L, false);
	}
}
