/*
 * Works out the average price paid for the units of one item still held by matching trades first
 * in, first out: each buy is queued as a lot and each sell consumes from the oldest lots.
 */
package com.tordetor;

import java.util.ArrayDeque;
import java.util.List;

public final class CostBasis
{
	public static final class Open
	{
		public final int qty;
		public final long each;

		Open(int qty, long each)
		{
			this.qty = qty;
			this.each = each;
		}
	}

	private static final class Lot
	{
		int qty;
		final long each;

		Lot(int qty, long each)
		{
			this.qty = qty;
			this.each = each;
		}
	}

	private CostBasis()
	{
	}

	public static Open openBuys(List<GeTrade> trades, int itemId)
	{
		if (trades == null || trades.isEmpty() || itemId <= 0)
		{
			return null;
		}
		ArrayDeque<Lot> lots = new ArrayDeque<>();
		for (GeTrade trade : trades)
		{
			// Skips trades for other items and trades with a non-positive quantity or price.
			if (trade == null || trade.getItemId() != itemId || trade.getQuantity() <= 0 || trade.getPrice() <= 0)
			{
				continue;
			}
			if (trade.isBuy())
			{
				lots.addLast(new Lot(trade.getQuantity(), trade.getPrice()));
				continue;
			}
			int left = trade.getQuantity();
			// Units sold beyond all queued buys are dropped once the queue is empty.
			while (left > 0 && !lots.isEmpty())
			{
				Lot lot = lots.peekFirst();
				int take = Math.min(left, lot.qty);
				lot.qty -= take;
				left -= take;
				if (lot.qty == 0)
				{
					lots.removeFirst();
				}
			}
		}
		long cost = 0L;
		int qty = 0;
		for (Lot lot : lots)
		{
			cost += lot.each * lot.qty;
			qty += lot.qty;
		}
		if (qty <= 0)
		{
			return null;
		}
		// Example: buying 10 at 100 and 10 at 200, then selling 15, leaves 5 at 200, so qty is 5
		// and each is 200; the division truncates, and null is returned when nothing is left.
		return new Open(qty, cost / qty);
	}
}
