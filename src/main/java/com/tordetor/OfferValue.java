package com.tordetor;

import java.util.function.ToLongFunction;

import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;

/**
 * Worth of Grand Exchange offers, for net worth.
 *
 * Items are valued at the market price when one is known, and at the offer
 * price otherwise. Totals are capped at Long.MAX_VALUE / 4 instead of
 * overflowing.
 */
final class OfferValue
{
	private OfferValue()
	{
	}

	/**
	 * Sums every slot. A null or empty array is worth 0. If the running total would wrap, the
	 * result is the cap, Long.MAX_VALUE / 4.
	 */
	static long estimate(GrandExchangeOffer[] offers, ToLongFunction<Integer> marketPriceOf)
	{
		if (offers == null || offers.length == 0)
		{
			return 0;
		}
		long sum = 0;
		for (GrandExchangeOffer offer : offers)
		{
			long v = one(offer, marketPriceOf);
			long next = sum + v;
			// one() never returns a negative value, so a sum smaller than before can only mean the
			// addition wrapped.
			if (next < sum)
			{
				return Long.MAX_VALUE / 4;
			}
			sum = next;
		}
		return sum;
	}

	/**
	 * Gp this offer should count for. Zero for missing or empty slots.
	 */
	static long one(GrandExchangeOffer o, ToLongFunction<Integer> marketPriceOf)
	{
		if (o == null)
		{
			return 0;
		}
		GrandExchangeOfferState state = o.getState();
		if (state == null || state == GrandExchangeOfferState.EMPTY)
		{
			return 0;
		}

		int itemId = o.getItemId();
		int total = Math.max(0, o.getTotalQuantity());
		// Clamped to 0..total so remain cannot go negative. For example, total 100 with 120 sold
		// gives filled 100 and remain 0.
		int filled = Math.max(0, Math.min(total, o.getQuantitySold()));
		int remain = Math.max(0, total - filled);
		long offerPrice = Math.max(0L, o.getPrice());
		long spent = Math.max(0L, o.getSpent());

		long market = 0;
		if (itemId > 0 && marketPriceOf != null)
		{
			market = Math.max(0L, marketPriceOf.applyAsLong(itemId));
		}
		// Market price per item, or the offer price when there is none.
		long each = market > 0 ? market : offerPrice;

		switch (state)
		{
			case BUYING:
			case BOUGHT:
			case CANCELLED_BUY:
				// Goods landed so far, plus the held coins it has not spent: those for the part not
				// bought yet and the refund on what filled below the offer price.
				return add(mul(filled, each), Math.max(0L, mul(total, offerPrice) - spent));
			case SELLING:
			case SOLD:
			case CANCELLED_SELL:
				// Goods still to sell, plus the coins the sale took in.
				return add(mul(remain, each), spent);
			default:
				return 0;
		}
	}

	private static long mul(long a, long b)
	{
		if (a <= 0 || b <= 0)
		{
			return 0;
		}
		// Dividing first keeps the check itself from overflowing. b is known to be positive here.
		if (a > Long.MAX_VALUE / 4 / b)
		{
			return Long.MAX_VALUE / 4;
		}
		return a * b;
	}

	private static long add(long a, long b)
	{
		long n = a + b;
		return n < 0 ? Long.MAX_VALUE / 4 : n;
	}
}
