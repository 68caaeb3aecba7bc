package com.tordetor;

import java.util.HashMap;
import java.util.Map;

import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;

/**
 * Turns the raw GE offer-state stream into de-duplicated {@link OfferEvent}s by
 * tracking the last seen offer per slot and dropping repeats.
 *
 * <p>A repeated event with an identical snapshot (ignoring the timestamp) is
 * dropped, while a real change (new state or incremented fill) passes through.
 *
 * <p>Needs no running client, so it is unit-testable with synthetic offers.
 */
public class OfferTracker
{
	/**
	 * Accessed only inside the synchronized methods.
	 */
	private final Map<Integer, OfferEvent> lastBySlot = new HashMap<>();

	/**
	 * Track an offer change.
	 *
	 * @return a {@link OfferEvent} when the offer genuinely advanced, or {@code null}
	 *         for a duplicate repeat or an empty slot.
	 *         For an empty slot this also clears the slot so its next offer is fresh.
	 */
	public synchronized OfferEvent track(int slot, GrandExchangeOffer offer, long timestampMillis)
	{
		// Null input is dropped without touching this slot's memory.
		if (offer == null || offer.getState() == null)
		{
			return null;
		}

		if (offer.getState() == GrandExchangeOfferState.EMPTY)
		{
			// Slot freed. Forget it so a new offer in this slot isn't compared
			// against the one that just ended.
			lastBySlot.remove(slot);
			return null;
		}

		OfferEvent ev = OfferEvent.of(slot, offer, timestampMillis);
		// A null previous event is never the same, so the first sighting in a slot passes. The
		// timestamp is ignored.
		if (ev.sameOfferAs(lastBySlot.get(slot)))
		{
			return null;
		}
		// Only real changes replace the stored snapshot.
		lastBySlot.put(slot, ev);
		return ev;
	}

	/** Forget all tracked slots. */
	public synchronized void reset()
	{
		lastBySlot.clear();
	}
}
