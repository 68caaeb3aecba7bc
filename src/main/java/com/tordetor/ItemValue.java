/*
 * Sums price times quantity over a canonical item id to quantity map, skipping null or
 * non-positive entries and unpriced items; returns 0 for null or empty input.
 */
package com.tordetor;

import java.util.Map;
import java.util.function.ToLongFunction;

/** Shared pure valuation for a sparse canonical item-id to quantity map. */
final class ItemValue
{
	private ItemValue() {}

	static long estimate(Map<Integer, Integer> qtyById, ToLongFunction<Integer> priceOf)
	{
		if (qtyById == null || qtyById.isEmpty() || priceOf == null)
		{
			return 0L;
		}
		long sum = 0L;
		for (Map.Entry<Integer, Integer> e : qtyById.entrySet())
		{
			if (e == null || e.getKey() == null || e.getValue() == null)
			{
				continue;
			}
			int id = e.getKey();
			int qty = e.getValue();
			if (id <= 0 || qty <= 0)
			{
				continue;
			}
			long price = Math.max(0L, priceOf.applyAsLong(id));
			if (price <= 0L)
			{
				continue;
			}
			long line = price * qty;
			// A product that wrapped negative is skipped rather than added.
			if (line < 0L)
			{
				continue;
			}
			long next = sum + line;
			// Both terms are non-negative, so a wrapped sum is smaller than sum; it then saturates
			// at Long.MAX_VALUE >> 2.
			if (next < sum)
			{
				return Long.MAX_VALUE >> 2;
			}
			sum = next;
		}
		return sum;
	}
}
