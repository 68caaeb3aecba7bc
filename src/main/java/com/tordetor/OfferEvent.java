package com.tordetor;

import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;

/**
 * A Grand Exchange offer change, decoupled from RuneLite's mutable
 * {@link GrandExchangeOffer} and timestamped at receipt.
 */
@lombok.Value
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

	@lombok.Generated
	public OfferEvent(int slot, int itemId, GrandExchangeOfferState state, long price, int totalQuantity, int quantityFilled, long spent, long timestamp) {
		this.slot = slot;
		this.itemId = itemId;
		this.state = state;
		this.price = price;
		this.totalQuantity = totalQuantity;
		this.quantityFilled = quantityFilled;
		this.spent = spent;
		this.timestamp = timestamp;
	}

	@lombok.Generated
	public int getSlot() {
		return this.slot;
	}

	@lombok.Generated
	public int getItemId() {
		return this.itemId;
	}

	@lombok.Generated
	public GrandExchangeOfferState getState() {
		return this.state;
	}

	@lombok.Generated
	public long getPrice() {
		return this.price;
	}

	@lombok.Generated
	public int getTotalQuantity() {
		return this.totalQuantity;
	}

	@lombok.Generated
	public int getQuantityFilled() {
		return this.quantityFilled;
	}

	@lombok.Generated
	public long getSpent() {
		return this.spent;
	}

	@lombok.Generated
	public long getTimestamp() {
		return this.timestamp;
	}

	@lombok.Generated
	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof OfferEvent)) return false;
		final OfferEvent other = (OfferEvent) o;
		if (this.getSlot() != other.getSlot()) return false;
		if (this.getItemId() != other.getItemId()) return false;
		if (this.getPrice() != other.getPrice()) return false;
		if (this.getTotalQuantity() != other.getTotalQuantity()) return false;
		if (this.getQuantityFilled() != other.getQuantityFilled()) return false;
		if (this.getSpent() != other.getSpent()) return false;
		if (this.getTimestamp() != other.getTimestamp()) return false;
		final java.lang.Object this$state = this.getState();
		final java.lang.Object other$state = other.getState();
		if (this$state == null ? other$state != null : !this$state.equals(other$state)) return false;
		return true;
	}

	@lombok.Generated
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getSlot();
		result = result * PRIME + this.getItemId();
		final long $price = this.getPrice();
		result = result * PRIME + (int) ($price >>> 32 ^ $price);
		result = result * PRIME + this.getTotalQuantity();
		result = result * PRIME + this.getQuantityFilled();
		final long $spent = this.getSpent();
		result = result * PRIME + (int) ($spent >>> 32 ^ $spent);
		final long $timestamp = this.getTimestamp();
		result = result * PRIME + (int) ($timestamp >>> 32 ^ $timestamp);
		final java.lang.Object $state = this.getState();
		result = result * PRIME + ($state == null ? 43 : $state.hashCode());
		return result;
	}

	@lombok.Generated
	@Override
	public java.lang.String toString() {
		return "OfferEvent(slot=" + this.getSlot() + ", itemId=" + this.getItemId() + ", state=" + this.getState() + ", price=" + this.getPrice() + ", totalQuantity=" + this.getTotalQuantity() + ", quantityFilled=" + this.getQuantityFilled() + ", spent=" + this.getSpent() + ", timestamp=" + this.getTimestamp() + ")";
	}
}
