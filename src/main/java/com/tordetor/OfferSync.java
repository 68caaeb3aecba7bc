package com.tordetor;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reconciles Grand Exchange activity (via {@link OfferTracker}) with the user's server
 * state: updates a matching placed flip's fill progress, and — only once an offer
 * actually completes (or is cancelled) — writes the realized trade to trade history.
 *
 * <p>Intermediate fills are deliberately <b>not</b> written to trade history, so each
 * logged row is a whole completed offer.
 */
@Singleton
public class OfferSync
{
	/**
	 * One slot's last-synced completed-offer cursor, so a finished offer is written to
	 * trade history exactly once.
	 */
	public interface LoggedOffers
	{
		String get(int slot);

		void put(int slot, String fingerprint);

		void clear(int slot);
	}

	private final TordeTorApi api;
	private final TordeTorConfig config;
	private final FirebaseSession session;
	private final LoggedOffers logged;

	public enum Result
	{
		IGNORED,         // no-op (unlinked, or already synced/logged)
		PLACED_UPDATED,  // advanced a matching placed flip's bought/sold
		TRADE_LOGGED     // a finished offer written to trade history
	}

	@Inject
	public OfferSync(TordeTorApi api, TordeTorConfig config, FirebaseSession session,
		LoggedOffers logged)
	{
		this.api = api;
		this.config = config;
		this.session = session;
		this.logged = logged;
	}

	/**
	 * React to one offer change. Acts only while an offer filled something (partial fill,
	 * or finished), and only while linked to a user. A matching placed flip is advanced;
	 * otherwise a finished offer logs its trade once.
	 *
	 * @param itemName resolved item name, used only for a logged trade.
	 */
	public Result handle(OfferEvent event, String itemName) throws IOException
	{
		int filled = event.getQuantityFilled();
		// With nothing filled there is nothing to record, and with no link there is no server
		// state.
		if (filled <= 0 || !session.isLinked())
		{
			return Result.IGNORED;
		}

		if (config.syncPlaced())
		{
			// Match by item id and a side that still has units to fill.
			TordeTorApi.PlacedFlip flip = findFlip(api.getPlaced(), event);
			// A matching flip takes precedence, so that event is never also logged as a trade.
			if (flip != null)
			{
				return updateFlip(flip, event) ? Result.PLACED_UPDATED : Result.IGNORED;
			}
		}

		// Only a completed offer is a whole leg — a partial would log a partial quantity.
		if (config.logTrades() && event.isFinished())
		{
			String fingerprint = event.fingerprint();
			// The fingerprint omits the slot, but the cursor is stored per slot. A repeat of the
			// same completed state is ignored.
			if (fingerprint.equals(logged.get(event.getSlot())))
			{
				return Result.IGNORED; // this exact completed state was already written
			}
			api.logTrade(event.getItemId(), itemName, event.isBuy(), filled, event.unitPrice());
			// The cursor is set only after logTrade succeeds. If logTrade throws, the next
			// identical event retries.
			logged.put(event.getSlot(), fingerprint);
			return Result.TRADE_LOGGED;
		}

		return Result.IGNORED;
	}

	/** Clear the slot dedupe when a slot empties (the slot's next offer is a fresh one). */
	public void slotEmptied(int slot)
	{
		logged.clear(slot);
	}

	private static TordeTorApi.PlacedFlip findFlip(List<TordeTorApi.PlacedFlip> placed, OfferEvent event)
	{
		TordeTorApi.PlacedFlip match = null;
		for (TordeTorApi.PlacedFlip f : placed)
		{
			if (f.getItemId() != event.getItemId())
			{
				continue;
			}
			// Only flips with units still owed on this side count. The last match in list order
			// wins.
			boolean waiting = event.isBuy() ? f.getBought() < f.getUnits() : f.getSold() < f.getUnits();
			if (waiting)
			{
				match = f; // last matching flip wins
			}
		}
		return match;
	}

	/** Advance the flip's fill state. Returns whether an update was sent. */
	private boolean updateFlip(TordeTorApi.PlacedFlip flip, OfferEvent event) throws IOException
	{
		// The fill is capped at the flip's units, so an offer filled to 120 against a 100-unit
		// flip records 100.
		int filled = Math.min(flip.getUnits(), event.getQuantityFilled());
		if (event.isBuy())
		{
			// The fill never moves backwards and never resends an unchanged count.
			if (filled <= flip.getBought())
			{
				return false;
			}
			api.updatePlaced(flip.getId(), filled, null);
			return true;
		}
		// Selling implies every unit was bought; ensure bought never lags sold.
		if (filled <= flip.getSold())
		{
			return false;
		}
		// bought is raised with sold when it lags, for example bought 40 and sold 60 becomes 60
		// and 60. Otherwise bought is null.
		Integer bought = filled > flip.getBought() ? filled : null;
		api.updatePlaced(flip.getId(), bought, filled);
		return true;
	}
}
