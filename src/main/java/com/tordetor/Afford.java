package com.tordetor;

/** How many units a bankroll can actually fill. */
final class Afford
{
	private Afford() {}

	/**
	 * Units a bankroll can buy. A positive GE limit is a hard cap and wins
	 * when it is lower than cash/price.
	 */
	static long units(long cashGp, long buyPrice, int limit)
	{
		// A zero or negative price is rejected here, which also keeps the division from throwing.
		if (buyPrice <= 0 || cashGp <= 0)
		{
			return 0;
		}
		long afford = cashGp / buyPrice;
		return limit > 0 ? Math.min(afford, limit) : afford;
	}
}
