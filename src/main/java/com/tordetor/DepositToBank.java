/*
 * Helpers for tracking deposits: one finds how many of each item disappeared between two count
 * maps, and the other decides how many removed coins the bank count does not yet reflect.
 */
package com.tordetor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class DepositToBank
{
	private DepositToBank()
	{
	}

	static Map<Integer, Integer> removed(Map<Integer, Integer> before, Map<Integer, Integer> after)
	{
		if (before == null || before.isEmpty())
		{
			return Collections.emptyMap();
		}
		Map<Integer, Integer> gone = new HashMap<>();
		for (Map.Entry<Integer, Integer> e : before.entrySet())
		{
			// Negative counts are clamped to zero, and an item absent from after counts as zero.
			int was = Math.max(0, e.getValue());
			int now = after == null ? 0 : Math.max(0, after.getOrDefault(e.getKey(), 0));
			if (was > now)
			{
				gone.put(e.getKey(), was - now);
			}
		}
		return gone;
	}

	static long stillMissing(long cached, long live, long removed)
	{
		if (removed <= 0L || cached < 0L)
		{
			return 0L;
		}
		if (live < 0L)
		{
			return removed;
		}
		if (live >= cached && live - cached >= removed)
		{
			return 0L;
		}
		// Example: cached 1000, live 1200 and removed 500 give have = 1200 and miss = 1000 + 500 -
		// 1200 = 300.
		long have = Math.max(cached, live);
		long miss = cached + removed - have;
		return miss < 0L ? 0L : miss;
	}
}
