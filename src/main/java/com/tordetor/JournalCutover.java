package com.tordetor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure policy for adopting Grand Exchange trades after a cutover time, and for
 * telling when the journal has moved on.
 */
final class JournalCutover
{
	private JournalCutover() {}

	/**
	 * Keeps trades at or after cutoverTime, then only the last max of them in list order; max
	 * below 1 counts as 1. The result is never the caller's list.
	 */
	static List<GeTrade> after(List<GeTrade> trades, Long cutoverTime, int max)
	{
		if (trades == null || trades.isEmpty())
		{
			return Collections.emptyList();
		}
		List<GeTrade> kept = new ArrayList<>();
		for (GeTrade trade : trades)
		{
			// Null trades and trades before the cutover are dropped; a null
			// cutover keeps every trade.
			if (trade == null || (cutoverTime != null && trade.getTime() < cutoverTime))
			{
				continue;
			}
			kept.add(trade);
		}
		int cap = Math.max(1, max);
		if (kept.size() <= cap)
		{
			return kept;
		}
		return kept.subList(kept.size() - cap, kept.size());
	}

	/**
	 * True only when a current sequence exists and is first or higher: (null, 5) and (4, 5) are
	 * true, (5, 5) and (5, null) false.
	 */
	static boolean journalReset(Long prevLastSeq, Long currentLastSeq)
	{
		return currentLastSeq != null && (prevLastSeq == null || currentLastSeq > prevLastSeq);
	}
}
