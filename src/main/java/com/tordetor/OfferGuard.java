package com.tordetor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Live in-game GE exposure: per-poll market snapshot, ETA, overlay rows, and
 * tray-notification dedup. Pure decision logic lives in {@link OfferAlert} /
 * {@link OfferEta}.
 */
@Singleton
public class OfferGuard
{
	private static final Logger log = LoggerFactory.getLogger(OfferGuard.class);

	/** One live offer row for the overlay strip. */
	public static final class LiveRow
	{
		public final int slot;
		public final int itemId;
		public final String name;
		/** "buy" / "sell" */
		public final String side;
		public final long price;
		public final int filled;
		public final int total;
		/** Pace ETA, e.g. "~1h", "not filling", "" when ETA is off or the offer is done. */
		public final String eta;
		public final OfferAlert.Kind alert;

		LiveRow(int slot, int itemId, String name, String side, long price,
			int filled, int total, String eta, OfferAlert.Kind alert)
		{
			this.slot = slot;
			this.itemId = itemId;
			this.name = name == null ? "#" + itemId : name;
			this.side = side;
			this.price = price;
			this.filled = filled;
			this.total = total;
			this.eta = eta == null ? "" : eta;
			this.alert = alert == null ? OfferAlert.Kind.NONE : alert;
		}
	}

	private final TordeTorApi api;
	private final TordeTorConfig config;

	/** slot → last fired alert fingerprint (desktop de-dup). */
	private final Map<Integer, String> fired = new ConcurrentHashMap<>();
	/** itemId → 5m merged volume from last poll. */
	private final Map<Integer, Long> volumes = new ConcurrentHashMap<>();
	/** itemId → latest merged quote (buy/sell/fillProb/volume for OfferEta). */
	private final Map<Integer, TordeTorApi.ItemQuote> quotes = new ConcurrentHashMap<>();

	private volatile List<LiveRow> liveRows = Collections.emptyList();

	@Inject
	public OfferGuard(TordeTorApi api, TordeTorConfig config)
	{
		this.api = api;
		this.config = config;
	}

	public List<LiveRow> getLiveRows()
	{
		return liveRows;
	}

	/** 5m merged volume for ETA pacing (0 = unknown). */
	public long volumeOf(int itemId)
	{
		return volumes.getOrDefault(itemId, 0L);
	}

	/** Last merged quote from the poll (null before first poll / failed fetch). */
	public TordeTorApi.ItemQuote quoteOf(int itemId)
	{
		return quotes.get(itemId);
	}

	/**
	 * ETA for an overlay row without an offer price.
	 * Delegates to {@link #etaFor(int, int, boolean, long)} as a buy with price 0.
	 */
	public String etaFor(int itemId, int remaining)
	{
		// A price of 0 skips every competitiveness check, so this is pure volume pacing.
		return etaFor(itemId, remaining, true, 0L);
	}

	/**
	 * ETA with exact side + price + merged quote for queue competitiveness,
	 * {@code fillProb} for slow stalls — via {@link OfferEta#fromQuote}.
	 * Shows "not filling" when the market is 2% past the offer price.
	 */
	public String etaFor(int itemId, int remaining, boolean buy, long offerPrice)
	{
		if (!config.offerEta())
		{
			return "";
		}
		OfferEta.Input in = OfferEta.fromQuote(remaining, buy, offerPrice, quotes.get(itemId));
		// When the quote is missing or has no volume, the volume from the last poll is used.
		if (in.volume5m <= 0 && volumes.containsKey(itemId))
		{
			in.volume5m = volumes.get(itemId);
		}
		String eta = OfferEta.format(in);
		if (offerPrice > 0 && in.marketBuy > 0 && in.marketSell > 0)
		{
			// This check uses a fixed 2%, not offerAlertPercent, so the caption can disagree with
			// the alert.
			OfferAlert.Kind queue = buy
				? in.marketBuy >= offerPrice * 1.02 ? OfferAlert.Kind.BUY_RAISE : OfferAlert.Kind.NONE
				: offerPrice > in.marketSell * 1.02 ? OfferAlert.Kind.SELL_LOWER : OfferAlert.Kind.NONE;
			return OfferEta.paceLabel(queue, eta);
		}
		return eta;
	}

	/**
	 * Apply a live offer snapshot: refresh quotes and volumes, evaluate alerts,
	 * swap the overlay rows. Failures of {@code notifyDesktop} are logged.
	 */
	public void poll(List<TordeTorApi.GeLiveOffer> offers, Consumer<String> notifyDesktop)
	{
		if (offers == null)
		{
			offers = Collections.emptyList();
		}

		// Slots we still see — drop stale dedup for emptied slots.
		Set<Integer> activeSlots = new HashSet<>();
		Set<Integer> needed = new HashSet<>();
		for (TordeTorApi.GeLiveOffer o : offers)
		{
			if (o == null || o.getItemId() <= 0)
			{
				continue;
			}
			activeSlots.add(o.getSlot());
			needed.add(o.getItemId());
		}
		// Dedup for slots that no longer appear is dropped, so a new offer in a freed slot can
		// alert again.
		fired.keySet().removeIf(slot -> !activeSlots.contains(slot));

		Map<Integer, TordeTorApi.ItemQuote> fetched = new HashMap<>();
		for (int itemId : needed)
		{
			try
			{
				// There is one fetch per distinct item. A failure is logged and skipped, and the
				// item keeps its last cached quote because it is still needed.
				TordeTorApi.ItemQuote q = api.getItem(itemId);
				if (q != null)
				{
					fetched.put(itemId, q);
					volumes.put(itemId, Math.max(0L, q.getVolume()));
					quotes.put(itemId, q);
				}
			}
			catch (Throwable t)
			{
				log.error("OfferGuard quote failed for item " + itemId, t);
			}
		}
		// The caches are pruned to items currently on offer, after the fetch so the fallbacks
		// still work.
		volumes.keySet().removeIf(id -> !needed.contains(id));
		quotes.keySet().removeIf(id -> !needed.contains(id));

		List<LiveRow> rows = new ArrayList<>();
		boolean alertsOn = config.offerPriceAlerts() && config.desktopNotify();
		boolean etaOn = config.offerEta();

		for (TordeTorApi.GeLiveOffer o : offers)
		{
			if (o == null || o.getItemId() <= 0)
			{
				continue;
			}
			// This poll's quote is preferred. If the fetch failed or returned null, the last good
			// quote is used.
			TordeTorApi.ItemQuote q = fetched.getOrDefault(o.getItemId(), quotes.get(o.getItemId()));
			int remaining = Math.max(0, o.getTotal() - o.getFilled());
			// Any side other than "sell", including null, counts as buy.
			boolean buy = !"sell".equalsIgnoreCase(o.getSide());
			String eta = "";
			if (etaOn)
			{
				OfferEta.Input in = OfferEta.fromQuote(remaining, buy, o.getPrice(), q);
				eta = OfferEta.format(in);
			}

			long mktBuy = q == null ? 0L : q.getBuy();
			long mktSell = q == null ? 0L : q.getSell();
			long afterTax = q == null ? 0L : q.getAfterTaxSell();
			long costBasis = 0L;
			if (!buy && o.getFilled() > 0 && o.getSpent() > 0)
			{
				// Integer average that truncates, so 10050 over 10 gives 1005.
				costBasis = o.getSpent() / o.getFilled();
			}

			int pct = config.offerAlertPercent();
			// A non-positive setting falls back to 2%. classify caps the value at 25.
			if (pct < 1) pct = 2;
			long floor = config.offerMarginFloor();
			OfferAlert.Kind kind = OfferAlert.classify(buy, o.getPrice(), mktBuy, mktSell,
				afterTax, costBasis, pct, floor);

			// Disabled kinds become NONE before the caption and dedup steps. They therefore show
			// no "not filling" and clear that slot's fired state.
			if (kind == OfferAlert.Kind.BUY_RAISE && !config.alertBuyRaise())
			{
				kind = OfferAlert.Kind.NONE;
			}
			if (kind == OfferAlert.Kind.SELL_LOWER && !config.alertSellLower())
			{
				kind = OfferAlert.Kind.NONE;
			}
			if (kind == OfferAlert.Kind.MARGIN_CRUSH && !config.alertMarginCrush())
			{
				kind = OfferAlert.Kind.NONE;
			}

			// Queue-aware ETA: show "not filling" instead of a time when the market moved away.
			if (etaOn)
			{
				eta = OfferEta.paceLabel(kind, eta);
			}

			String fp = OfferAlert.fingerprint(o.getSlot(), o.getItemId(), kind);
			// The notification fires only when the fingerprint changes, so the same kind on later
			// polls stays silent. The fingerprint is stored before notifying, so a failed notify
			// is not retried. Only NONE clears the slot; with alerts off, a non-NONE kind leaves
			// it untouched.
			if (alertsOn && kind != OfferAlert.Kind.NONE)
			{
				String prev = fired.get(o.getSlot());
				if (!fp.equals(prev))
				{
					fired.put(o.getSlot(), fp);
					String msg = OfferAlert.message(kind, o.getItemName());
					if (msg != null && !msg.isEmpty() && notifyDesktop != null)
					{
						try
						{
							notifyDesktop.accept(msg);
						}
						catch (Throwable t)
						{
							log.error("OfferGuard notify failed", t);
						}
					}
				}
			}
			else if (kind == OfferAlert.Kind.NONE)
			{
				fired.remove(o.getSlot());
			}

			rows.add(new LiveRow(o.getSlot(), o.getItemId(), o.getItemName(),
				buy ? "buy" : "sell", o.getPrice(), o.getFilled(), o.getTotal(), eta, kind));
		}

		// A single volatile write publishes the whole new list, so readers never see a half-built
		// one.
		liveRows = Collections.unmodifiableList(rows);
	}

	/** Forget all alerts, quotes, volumes and rows. */
	public void clear()
	{
		fired.clear();
		volumes.clear();
		quotes.clear();
		liveRows = Collections.emptyList();
	}
}
