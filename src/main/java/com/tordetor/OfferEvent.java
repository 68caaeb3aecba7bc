package com.tordetor;

import lombok.Value;

import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;

/**
 * A Grand Exchange offer change, decoupled from RuneLite's mutable
 * {@link GrandExchangeOffer} and timestamped at receipt.
 */
@Value
public class OfferEvent
{
	int slot;                            // GE slot index
	int itemId;
	GrandExchangeOfferState state;       // BUYING/SELLING/BOUGHT/SOLD/CANCELLED_*
	long price;
	int totalQuantity;
	int quantityFilled;                  // cumulative filled this offer
	long spent;                          // cumulative GP spent this offer
	long timestamp;                      // epoch millis at receipt

	/** Snapshot a {@link GrandExchangeOffer} into an immutable, timestamped event. */
	public static OfferEvent of(int slot, GrandExchangeOffer offer, long timestampMillis)
	{
		return new OfferEvent(slot, offer.getItemId(), offer.getState(), offer.getPrice(),
			offer.getTotalQuantity(), offer.getQuantitySold(),
			offer.getSpent(), timestampMillis);
	}

	/** True for a buy-side state. */
	public boolean isBuy()
	{
		return state == GrandExchangeOfferState.BUYING
			|| state == GrandExchangeOfferState.BOUGHT
			|| state == GrandExchangeOfferState.CANCELLED_BUY;
	}

	/** True once the offer has finished (fully filled or cancelled) — i.e. a final leg. */
	public boolean isFinished()
	{
		return state == GrandExchangeOfferState.BOUGHT
			|| state == GrandExchangeOfferState.SOLD
			|| state == GrandExchangeOfferState.CANCELLED_BUY
			|| state == GrandExchangeOfferState.CANCELLED_SELL;
	}

	/** Average GP per filled unit (the fill price actually transacted), or 0 if nothing filled. */
	public long unitPrice()
	{
		return quantityFilled > 0 ? Math.round(spent / (double) quantityFilled) : 0L;
	}

	/**
	 * Identity of a fill state for de-duplicating consecutive identical events.
	 * Ignores {@code timestamp} so a repeated RuneLite status event with the same
	 * state + cumulative fill collapses to one logged trade.
	 */
	public String fingerprint()
	{
		return itemId + ":" + state + ":" + quantityFilled + ":" + spent;
	}

	/**
	 * Whether {@code other} describes the same GE offer as this event, i.e. it
	 * differs only in {@code timestamp}. {@link #equals} includes the timestamp, so
	 * two otherwise-identical repeated updates compare unequal; this allows the
	 * {@link OfferTracker} to collapse consecutive identical updates.
	 */
	public boolean sameOfferAs(OfferEvent other)
	{
		return other != null
			&& slot == other.slot
			&& itemId == other.itemId
			&& state == other.state
			&& price == other.price
			&& totalQuantity == other.totalQuantity
			&& quantityFilled == other.quantityFilled
			&& spent == other.spent;
	}
}
