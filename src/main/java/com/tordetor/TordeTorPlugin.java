package com.tordetor;

import com.google.inject.Binder;
import com.google.inject.Provides;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.ToLongFunction;

import javax.inject.Inject;
import javax.swing.SwingUtilities;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;
import net.runelite.api.InventoryID;
import net.runelite.api.ItemContainer;
import net.runelite.api.Menu;
import net.runelite.api.MenuAction;
import net.runelite.api.MenuEntry;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.GrandExchangeOfferChanged;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.VarbitChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.client.Notifier;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.chat.QueuedMessage;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.events.ConfigChanged;
import net.runelite.client.game.ItemManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.util.LinkBrowser;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work is split across threads. Client reads happen on the client thread, network calls on the
 * executor, and panel updates through the panel or the EDT. Shared flags live in atomics or
 * concurrent maps.
 */
@PluginDescriptor(
	name = "TordeTor",
	internalName = "tordetor",
	legacyDataDirectory = "tordetor",
	description = "Grand Exchange prices and offers, synced with Tordetor when you turn that on",
	tags = {"grand exchange", "ge", "prices", "flipping", "tordetor", "overlay"}
)
public class TordeTorPlugin extends Plugin
{
	private static final Logger log = LoggerFactory.getLogger(TordeTorPlugin.class);
	private static final long LINK_TIMEOUT_MINUTES = 5;
	private static final long FLIP_REFRESH_SECONDS = 20;
	private static final long PLAN_REFRESH_SECONDS = 60;
	/** How often the periodic local sync runs. */
	private static final long LOCAL_SYNC_SECONDS = 45;
	/** Minimum spacing between successful history syncs. */
	private static final long SYNC_MIN_GAP_MS = 10_000;
	/** After a failed sync attempt, wait this long before retrying. */
	private static final long SYNC_BACKOFF_MS = 60_000;
	/** Sync this many most recent local trades per push. */
	private static final int HISTORY_SYNC_LIMIT = 50;
	/** Re-value net worth every N game ticks (~6s at 600ms). */
	private static final int NET_WORTH_REVALUE_TICKS = 10;
	/** How often OfferGuard polls live GE slots. */
	private static final long OFFER_GUARD_SECONDS = 60;

	private int netWorthTickCounter;

	/** Last good names from the client, used when a later lookup comes back unusable. */
	private final Map<Integer, String> itemNames = new ConcurrentHashMap<>();

	/** A right-click menu already got the Tordetor entry this client tick. */
	private boolean tordetorMenuAdded;

	/** Lists that currently hold each item, fed by the watchlist so the toggle starts right. */
	private final Map<Integer, List<String>> watched = new ConcurrentHashMap<>();

	// Earliest time the next local sync may run, and whether another sync was requested meanwhile.
	private final AtomicReference<Long> nextSyncAllowedAt
		= new AtomicReference<>(0L);
	// True when another sync was asked for after the current one started.
	private final AtomicBoolean syncCoalesce
		= new AtomicBoolean(false);
	// The pending debounced sync, if any. Only one may be pending.
	private volatile ScheduledFuture<?> syncDebounceTask;

	@Inject
	private Client client;

	@Inject
	private ClientToolbar clientToolbar;

	@Inject
	private OverlayManager overlayManager;

	@Inject
	private ItemManager itemManager;

	@Inject
	private ChatMessageManager chatMessageManager;

	@Inject
	private ClientThread clientThread;

	@Inject
	private ConfigManager configManager;

	@Inject
	private WornHoldings wornHoldings;

	@Inject
	private ScheduledExecutorService executor;

	@Inject
	private TordeTorConfig config;

	@Inject
	private FirebaseSession session;

	@Inject
	private TordeTorApi api;

	@Inject
	private OfferSync sync;

	@Inject
	private TordeTorState state;

	@Inject
	private TordeTorOverlay overlay;

	@Inject
	private GeOfferOverlay geOfferOverlay;

	@Inject
	private ItemTipOverlay itemTipOverlay;

	@Inject
	private GeSlotOverlay geSlotOverlay;

	@Inject
	private PluginFiles pluginFiles;

	@Inject
	private CashTracker cashTracker;

	@Inject
	private BankHoldings bankHoldings;

	@Inject
	private InventoryHoldings inventoryHoldings;

	@Inject
	private NetWorthTracker netWorthTracker;

	@Inject
	private GeHistory geHistory;

	@Inject
	private Notifier notifier;

	@Inject
	private OfferGuard offerGuard;

	private final OfferTracker tracker = new OfferTracker();
	// The item the GE tip was last fetched for. 0 means none.
	private final AtomicInteger watchedGeItem = new AtomicInteger(0);
	// Holds the fingerprint of the last accepted push. Setting it to "" forces the next sync to
	// push even if nothing it sums up changed.
	private final AtomicReference<String> lastSyncFingerprint = new AtomicReference<>("");
	private TordeTorPanel panel;
	private NavigationButton navButton;
	private LinkServer linkServer;
	private ScheduledFuture<?> refreshTask;
	private ScheduledFuture<?> planTask;
	private ScheduledFuture<?> syncTask;
	private ScheduledFuture<?> offerGuardTask;

	@Override
	public void configure(Binder binder)
	{
		// Offers that were already logged are remembered through the plugin config.
		binder.bind(OfferSync.LoggedOffers.class).to(ConfigLoggedOffers.class);
	}

	@Provides
	TordeTorConfig provideConfig(ConfigManager configManager)
	{
		return configManager.getConfig(TordeTorConfig.class);
	}

	@Override
	protected void startUp() throws Exception
	{
		cashTracker.setCountBank(config.countBank());
		pluginFiles.use(getPluginDirectory());
		tracker.reset();
		panel = new TordeTorPanel(this::connect, this::disconnect, this::openSite, this::openItemOnSite,
			this::searchItems, this::inspectItem, itemManager);
		panel.onBankView(this::cycleBankView);
		panel.setBankView(config.bankView().toString());

		navButton = NavigationButton.builder()
			.tooltip("Tordetor")
			.icon(TordeTorPanel.icon())
			.priority(8)
			.panel(panel)
			.build();
		clientToolbar.addNavigation(navButton);
		// Open the sidebar on the EDT; a failure here must not break startup.
		SwingUtilities.invokeLater(() ->
		{
			try
			{
				clientToolbar.openPanel(navButton);
			}
			catch (Throwable t)
			{
				log.error("Could not open the Tordetor sidebar", t);
			}
		});

		overlayManager.add(overlay);
		overlayManager.add(geOfferOverlay);
		overlayManager.add(itemTipOverlay);
		overlayManager.add(geSlotOverlay);

		// The link check can block, so it runs on the executor rather than during startup.
		executor.submit(() ->
		{
			try
			{
				setLinked(session.isLinked());
			}
			catch (IOException | RuntimeException e)
			{
				log.error("Could not read Tordetor sign-in", e);
			}
		});

		refreshTask = executor.scheduleWithFixedDelay(this::refreshFlips,
			FLIP_REFRESH_SECONDS, FLIP_REFRESH_SECONDS, TimeUnit.SECONDS);
		// Initial delays are staggered: plan after 5 s, local sync after 15 s, OfferGuard after 8
		// s, flips after 20 s.
		planTask = executor.scheduleWithFixedDelay(this::refreshPlanAndSignals, 5,
			PLAN_REFRESH_SECONDS, TimeUnit.SECONDS);
		syncTask = executor.scheduleWithFixedDelay(this::queueLocalSync, 15,
			LOCAL_SYNC_SECONDS, TimeUnit.SECONDS);
		offerGuardTask = executor.scheduleWithFixedDelay(this::queueOfferGuard, 8,
			OFFER_GUARD_SECONDS, TimeUnit.SECONDS);
		log.debug("TordeTor started");
	}

	@Override
	protected void shutDown()
	{
		tracker.reset();
		// Cash is saved before the trackers and tasks go away.
		cashTracker.persist();
		clientToolbar.removeNavigation(navButton);
		overlayManager.remove(overlay);
		overlayManager.remove(geOfferOverlay);
		overlayManager.remove(itemTipOverlay);
		overlayManager.remove(geSlotOverlay);
		if (refreshTask != null)
		{
			// Passing false lets a task that is already running finish instead of interrupting it.
			refreshTask.cancel(false);
			refreshTask = null;
		}
		if (planTask != null)
		{
			planTask.cancel(false);
			planTask = null;
		}
		if (syncTask != null)
		{
			syncTask.cancel(false);
			syncTask = null;
		}
		if (offerGuardTask != null)
		{
			offerGuardTask.cancel(false);
			offerGuardTask = null;
		}
		if (syncDebounceTask != null)
		{
			syncDebounceTask.cancel(false);
			syncDebounceTask = null;
		}
		offerGuard.clear();
		stopLinkServer();
		log.debug("TordeTor stopped");
	}

	/**
	 * Pushes the locally-known cash + GE journal into shared state, then redraws the panel board.
	 */
	private void publishLocalSnapshot()
	{
		state.setCash(cashTracker.getInventoryGp(), cashTracker.getBankGp(), cashTracker.isBankSeen());
		// Reads 200 journal trades, more than the 8 shown, so enough remain after the cutover
		// filter.
		if (config.showGeHistory())
		{
			// Pull a wider window than we show, then drop trades before the journal cutover.
			state.setRecentTrades(JournalCutover.after(geHistory.recent(200), state.getHistoryFrom(), 8));
		}
		else
		{
			state.setRecentTrades(Collections.emptyList());
		}
		refreshPanelSnapshot();
	}

	/** Re-values net worth when it is shown, then publishes the local snapshot. */
	private void revalueNetWorthAndPublish()
	{
		if (config.showNetWorth())
		{
			netWorthTracker.revalue();
		}
		publishLocalSnapshot();
	}

	/**
	 * Builds the {@link TordeTorPanel.Snapshot} from shared state and hands it to the panel.
	 */
	private void refreshPanelSnapshot()
	{
		// Nothing to draw before startup built the panel.
		if (panel == null)
		{
			return;
		}
		// Negative settings are treated as 0 so they never let a negative margin through.
		long minDream = Math.max(0, config.minDreamProfitGp());
		long minMargin = Math.max(0, config.minMarginPerUnit());
		// Spreads that can sell soon, largest soon profit first.
		List<TordeTorApi.FatSpread> soon = new ArrayList<>();
		for (TordeTorApi.FatSpread f : config.showFatAndDips() ? state.getFat() : Collections.<TordeTorApi.FatSpread>emptyList())
		{
			// The margin settings decide which spreads the board shows.
			if (SureSell.soonQty(f) > 0 && config.fatStyle().matches(f) && f.getDreamGp() >= minDream
				&& f.getMarginPerUnit() >= minMargin && BoardCuts.fat(f, config.hideCheap(), config.hideSlow(), config.bestOnly()))
			{
				soon.add(f);
			}
		}
		// Largest soon profit first, so the 8-line cap keeps the most profitable spreads.
		soon.sort((a, b) -> Long.compare(SureSell.soonProfit(b), SureSell.soonProfit(a)));
		List<BoardLine> fatLines = new ArrayList<>();
		for (TordeTorApi.FatSpread f : soon)
		{
			if (fatLines.size() >= 8)
			{
				break;
			}
			int qty = SureSell.soonQty(f);
			int mins = SureSell.minutes(f);
			fatLines.add(BoardLine.of(f.getId(), f.getName(), "sell " + PriceFormat.gp(f.getAsk()),
				"+" + PriceFormat.gp(f.getMarginPerUnit()) + " gp \u00b7 " + PriceFormat.gp(qty)
					+ " \u00b7 ~" + mins + "m"));
		}
		List<BoardLine> dipLines = new ArrayList<>();
		if (config.showFatAndDips())
		{
			for (TordeTorApi.Dip d : state.getDips())
			{
				if (d == null || (config.hideAlchDips() && d.isAlchFloor()))
				{
					continue;
				}
				long ask = FocusCopy.dipAsk(d.getPrice());
				long margin = ask - d.getPrice();
				// The cap is checked after filtering, so up to 8 dips that pass are shown, not 8
				// raw ones.
				if (margin < minMargin || !BoardCuts.dip(d, config.hideCheap(), config.hideSlow()))
				{
					continue;
				}
				if (dipLines.size() >= 8)
				{
					break;
				}
				int bankQty = config.scanBankItems() ? bankHoldings.qty(d.getId()) : 0;
				String total = "margin " + PriceFormat.gp(margin) + "/ea " + FocusCopy.dipPct(d);
				if (bankQty > 0)
				{
					total = total + " | bank " + bankQty;
				}
				dipLines.add(BoardLine.of(d.getId(), d.getName(),
					"buy " + PriceFormat.gp(d.getPrice()) + " -> sell " + PriceFormat.gp(ask),
					total));
			}
		}
		List<BoardLine> flipLines = new ArrayList<>();
		for (TordeTorApi.PlacedFlip flip : state.getPlaced())
		{
			if (flip == null || "done".equals(flip.getStatus()))
			{
				continue;
			}
			if (flipLines.size() >= 8)
			{
				break;
			}
			int bankQty = config.scanBankItems() ? bankHoldings.qty(flip.getItemId()) : 0;
			String total = "fill " + flip.getBought() + "/" + flip.getUnits();
			if (config.offerEta())
			{
				// What is left on the current leg, never negative. With 100 units, 70 bought and
				// 25 sold, a buying leg has 30 left and a selling leg has 45.
				int rem = "selling".equals(flip.getStatus())
					? Math.max(0, flip.getBought() - flip.getSold())
					: Math.max(0, flip.getUnits() - flip.getBought());
				boolean sellLeg = "selling".equals(flip.getStatus());
				long legPrice = sellLeg ? flip.getAsk() : flip.getBid();
				// OfferGuard takes a buy flag, so the sell leg passes false.
				String eta = offerGuard.etaFor(flip.getItemId(), rem, !sellLeg, legPrice);
				if (!eta.isEmpty())
				{
					total = total + " \u00b7 left " + eta;
				}
			}
			if (bankQty > 0)
			{
				total = total + " | bank " + bankQty;
			}
			flipLines.add(BoardLine.of(flip.getItemId(), flip.getItemName(),
				"buy " + PriceFormat.gp(flip.getBid()) + " -> sell " + PriceFormat.gp(flip.getAsk()),
				total));
		}
		// Newest first: pick the most recent local journal trades and label buy/sell with gp.
		List<BoardLine> historyLines = new ArrayList<>();
		if (config.showGeHistory())
		{
			List<GeTrade> trades = state.getRecentTrades();
			// Walks from the end, so the newest trades come first. At most 8 are shown.
			for (int i = trades.size() - 1; i >= 0 && historyLines.size() < 8; i--)
			{
				GeTrade t = trades.get(i);
				String name = itemName(t.getItemId());
				historyLines.add(BoardLine.of(t.getItemId(), name,
					(t.isBuy() ? "bought @ " : "sold @ ") + PriceFormat.gp(t.getPrice()),
					"value " + PriceFormat.gp(t.getValue())));
			}
		}
		// Match the last bank read against the boards.
		List<BoardLine> bankLines = Collections.emptyList();
		if (config.scanBankItems() && bankHoldings.isSeen())
		{
			bankLines = BankHits.build(bankHoldings.snapshot(), state.getFat(), state.getDips(),
				state.getPlaced(), minDream, minMargin, config.hideAlchDips(), 8);
		}
		// Net-worth readout, only when the toggle is on.
		NetWorth worth = config.showNetWorth() ? netWorthTracker.snapshot() : NetWorth.empty();
		List<BoardLine> liveLines = buildLiveLines();
		panel.showSnapshot(new TordeTorPanel.Snapshot(state.isLinked(), state.isLoggedIn(),
			state.isSyncing(), state.isLoadingBoard(), state.isLoadingFlips(), state.getSyncStatus(),
			state.getInventoryGp(), state.getBankGp(), state.isBankSeen(),
			bankHoldings.isSeen(), cashTracker.getSavedAt(),
			config.showNetWorth(), worth, liveLines, bankLines, fatLines, dipLines, flipLines, historyLines));
	}

	/**
	 * Live GE slots as panel lines; sell slots also show what was paid from the local journal.
	 */
	private List<BoardLine> buildLiveLines()
	{
		List<BoardLine> out = new ArrayList<>();
		for (OfferGuard.LiveRow row : offerGuard.getLiveRows())
		{
			if (row == null || row.itemId <= 0)
			{
				continue;
			}
			if (out.size() >= 8)
			{
				break;
			}
			boolean sell = "sell".equals(row.side);
			String mid = (sell ? "Sell " : "Buy ") + row.filled + "/" + row.total + " @ "
				+ PriceFormat.gpCompact(row.price);
			String total = row.eta.isEmpty() ? "" : "left " + row.eta;
			if (sell)
			{
				// Sell slots show the open buy cost of the item. With no open buys the paid text
				// is left out.
				CostBasis.Open paid = CostBasis.openBuys(geHistory.all(), row.itemId);
				if (paid != null)
				{
					long vs = FocusCopy.eachProfit(paid.each, row.price);
					String paidBit = "paid " + PriceFormat.gpCompact(paid.each);
					// Long.MIN_VALUE means no per-unit profit could be worked out, so only the
					// paid price is shown.
					if (vs != Long.MIN_VALUE)
					{
						paidBit = paidBit + " \u00b7 " + (vs > 0 ? "+" : "") + PriceFormat.gpCompact(vs);
					}
					total = total.isEmpty() ? paidBit : paidBit + " \u00b7 " + total;
				}
			}
			if (row.alert != OfferAlert.Kind.NONE)
			{
				total = total.isEmpty() ? "watch price" : total + " \u00b7 watch";
			}
			out.add(BoardLine.of(row.itemId, row.name, mid, total));
		}
		return out;
	}

	/**
	 * OfferGuard heartbeat: snapshot the GE slots on the client thread, poll off it, then redraw.
	 */
	private void queueOfferGuard()
	{
		if (!state.isLinked() || !state.isLoggedIn())
		{
			return;
		}
		// Polling only runs when its output is used: ETAs are shown, or both price alerts and
		// desktop notifications are on.
		if (!config.offerEta() && !(config.offerPriceAlerts() && config.desktopNotify()))
		{
			return;
		}
		try
		{
			// Two hops: slots are read on the client thread, then polled and redrawn on the
			// executor. Each stage logs its own failure so neither can escape into the scheduler.
			clientThread.invoke(() ->
			{
				try
				{
					if (client.getGameState() != GameState.LOGGED_IN)
					{
						return;
					}
					List<TordeTorApi.GeLiveOffer> snap = snapshotLiveOffers();
					executor.submit(() ->
					{
						try
						{
							offerGuard.poll(snap, this::notifyDesktop);
							refreshPanelSnapshot();
						}
						catch (Throwable t2)
						{
							log.error("OfferGuard poll failed", t2);
						}
					});
				}
				catch (Throwable t1)
				{
					log.error("OfferGuard snapshot failed", t1);
				}
			});
		}
		catch (Throwable t)
		{
			log.error("OfferGuard schedule failed", t);
		}
	}

	// Only the newest request may write results, so slow replies cannot overwrite newer ones.
	private final AtomicInteger searchGen
		= new AtomicInteger();
	private final AtomicInteger inspectGen
		= new AtomicInteger();

	/**
	 * Searches the Tordetor catalogue off the EDT and hands the rows to the panel.
	 */
	private void searchItems(String raw)
	{
		String q = raw == null ? "" : raw.trim();
		// The generation is bumped even for short queries. That way a slower earlier search cannot
		// overwrite the cleared result.
		final int gen = searchGen.incrementAndGet();
		if (q.length() < 2)
		{
			SwingUtilities.invokeLater(() -> panel.showSearch(Collections.emptyList(), ""));
			return;
		}
		executor.submit(() ->
		{
			try
			{
				List<BoardLine> lines = new ArrayList<>();
				for (TordeTorApi.SearchHit hit : api.search(q))
				{
					// Hits past the sixth, or with no valid id, are skipped and do not have their
					// price remembered either.
					if (hit == null || hit.getId() <= 0 || lines.size() >= 6)
					{
						continue;
					}
					String buy = hit.getBuy() > 0 ? PriceFormat.gp(hit.getBuy()) : "-";
					String sell = hit.getSell() > 0 ? PriceFormat.gp(hit.getSell()) : "-";
					long each = FocusCopy.eachProfit(hit.getBuy(), hit.getSell());
					String profit = each == Long.MIN_VALUE ? ""
						: (each > 0 ? "+" : "") + PriceFormat.gp(each) + " each";
					lines.add(BoardLine.of(hit.getId(), hit.getName(), "buy " + buy + "  sell " + sell, profit));
					rememberPrice(hit.getId(), hit.getBuy(), hit.getSell());
				}
				// A newer search has started, so this result is dropped.
				if (gen != searchGen.get())
				{
					return;
				}
				SwingUtilities.invokeLater(() -> panel.showSearch(lines, "No match"));
			}
			catch (Throwable t)
			{
				log.error("Item search failed", t);
				if (gen != searchGen.get())
				{
					return;
				}
				SwingUtilities.invokeLater(() ->
					panel.showSearch(Collections.emptyList(), "Search unavailable"));
			}
		});
	}

	private void rememberPrice(int itemId, long buy, long sell)
	{
		long each = FocusCopy.eachProfit(buy, sell);
		String line = "buy " + PriceFormat.gp(buy) + " \u00b7 sell " + PriceFormat.gp(sell);
		if (each != Long.MIN_VALUE)
		{
			line = line + " \u00b7 " + (each > 0 ? "+" : "") + PriceFormat.gp(each);
		}
		state.rememberPrice(itemId, line);
	}

	/**
	 * Loads the account's watchlists off the EDT and shows the current price of each watched item.
	 */
	private void loadWatch()
	{
		if (!state.isLinked())
		{
			SwingUtilities.invokeLater(() -> panel.showWatch(Collections.emptyList(), "connect first"));
			return;
		}
		executor.submit(() ->
		{
			try
			{
				TordeTorApi.Me me = api.getMe();
				List<Integer> ids = new ArrayList<>();
				// item id to the lists that hold it, so the toggle can undo every copy we saw.
				Map<Integer, List<String>> where = new HashMap<>();
				if (me.getLists() != null)
				{
					for (TordeTorApi.WatchList list : me.getLists())
					{
						if (list == null || list.getItemIds() == null)
						{
							continue;
						}
						for (Integer id : list.getItemIds())
						{
							if (id == null)
							{
								continue;
							}
							// Keeps the first-seen order and lists each item once, even when
							// several lists hold it. The map still records every list.
							if (!where.containsKey(id))
							{
								ids.add(id);
							}
							where.computeIfAbsent(id, k -> new ArrayList<>()).add(list.getId());
						}
					}
				}
				// Replace, never merge: a merge keeps deleted watches alive.
				watched.clear();
				watched.putAll(where);
				List<BoardLine> lines = new ArrayList<>();
				for (Integer id : ids)
				{
					// At most 12 watched items are quoted, one request each.
					if (id == null || id <= 0 || lines.size() >= 12)
					{
						continue;
					}
					TordeTorApi.ItemQuote quote = api.getItem(id);
					if (quote == null)
					{
						continue;
					}
					rememberPrice(id, quote.getBuy(), quote.getSell());
					long each = FocusCopy.eachProfit(quote.getBuy(), quote.getSell());
					String profit = each == Long.MIN_VALUE ? ""
						: (each > 0 ? "+" : "") + PriceFormat.gp(each);
					lines.add(BoardLine.of(id, quote.getName(), "buy " + PriceFormat.gp(quote.getBuy()), profit));
				}
				SwingUtilities.invokeLater(() ->
					panel.showWatch(lines, lines.isEmpty() ? "nothing saved" : ""));
			}
			catch (Throwable t)
			{
				log.error("Watchlist failed", t);
				SwingUtilities.invokeLater(() -> panel.showWatch(Collections.emptyList(), "unavailable"));
			}
		});
	}

	/**
	 * Puts an item on the watchlist, one tap and no prompt.
	 */
	private void watchItem(int itemId)
	{
		if (!state.isLinked())
		{
			panel.showMessage("Connect Tordetor to save a watch");
			return;
		}
		executor.submit(() ->
		{
			try
			{
				api.addToWatchlist(itemId);
				// Recorded under "default" before the reload finishes, so the toggle reads as
				// watched straight away.
				watched.computeIfAbsent(itemId, k -> new ArrayList<>()).add("default");
				loadWatch();
				SwingUtilities.invokeLater(() ->
					panel.showMessage("Added to your watchlist"));
			}
			catch (Throwable t)
			{
				log.error("Could not watch item " + itemId, t);
				SwingUtilities.invokeLater(() ->
					panel.showMessage("Could not save that watch"));
			}
		});
	}

	/**
	 * Fills the item view beneath the search, off the EDT.
	 */
	private void inspectItem(int itemId)
	{
		if (itemId <= 0 || panel == null)
		{
			return;
		}
		// The generation is checked after the quote and again before display. A slow request for
		// an earlier item is dropped at either point.
		final int gen = inspectGen.incrementAndGet();
		SwingUtilities.invokeLater(panel::showItemPending);
		executor.submit(() ->
		{
			try
			{
				TordeTorApi.ItemQuote quote = api.getItem(itemId);
				if (gen != inspectGen.get())
				{
					return;
				}
				// What the player paid for still-open buys, from the local GE history.
				CostBasis.Open paid = CostBasis.openBuys(geHistory.all(), itemId);
				// Null when the journal has no open buys for this item.
				Long paidEach = paid == null ? null : paid.each;
				if (quote != null)
				{
					rememberPrice(itemId, quote.getBuy(), quote.getSell());
				}
				// Sparkline is decorative; if it fails the rest of the view still renders.
				List<Long> spark;
				// Only an IOException is absorbed here. Other failures still fall through to the
				// outer handler.
				try
				{
					spark = api.getSpark(itemId);
				}
				catch (IOException e)
				{
					spark = Collections.emptyList();
				}
				Integer bag = inventoryHoldings.snapshot().get(itemId);
				TordeTorPanel.ItemExtras extras = new TordeTorPanel.ItemExtras(
					spark,
					bag == null ? 0L : bag,
					bankHoldings.qty(itemId), bankHoldings.isSeen(),
					offersFor(itemId),
					state.isLinked() ? isWatched(itemId) : null,
					() -> toggleWatch(itemId));
				if (gen != inspectGen.get())
				{
					return;
				}
				SwingUtilities.invokeLater(() -> panel.showItem(quote, paidEach, extras));
			}
			catch (Throwable t)
			{
				log.error("Item detail failed", t);
				if (gen != inspectGen.get())
				{
					return;
				}
				SwingUtilities.invokeLater(() -> panel.showItem(null));
			}
		});
	}

	/**
	 * What is currently on the GE for this item, read off the client's offers.
	 */
	private List<String> offersFor(int itemId)
	{
		List<String> out = new ArrayList<>();
		try
		{
			GrandExchangeOffer[] offers = client.getGrandExchangeOffers();
			if (offers == null)
			{
				return out;
			}
			for (GrandExchangeOffer o : offers)
			{
				if (o == null || o.getItemId() != itemId
					|| o.getState() == GrandExchangeOfferState.EMPTY)
				{
					continue;
				}
				// Only the three buy states count as buy. Every other non-empty state is shown as
				// a sell.
				boolean buy = o.getState() == GrandExchangeOfferState.BUYING
					|| o.getState() == GrandExchangeOfferState.BOUGHT
					|| o.getState() == GrandExchangeOfferState.CANCELLED_BUY;
				out.add((buy ? "Buy " : "Sell ") + PriceFormat.gp(o.getQuantitySold()) + "/"
					+ PriceFormat.gp(o.getTotalQuantity()) + " @ " + PriceFormat.gp(o.getPrice()));
			}
			return out;
		}
		catch (Throwable t)
		{
			return out;
		}
	}

	/** Drops the item from every list known to hold it, or from "default" when none is known. */
	private void unwatchItem(int itemId)
	{
		if (!state.isLinked())
		{
			return;
		}
		executor.submit(() ->
		{
			try
			{
				List<String> lists = watched.get(itemId);
				// Iterates a copy, so a concurrent add to this item's list cannot disturb the
				// loop. With no known list it removes from "default".
				for (String list : lists != null && !lists.isEmpty() ? new ArrayList<>(lists)
					: Collections.singletonList("default"))
				{
					api.removeFromList(list, itemId);
				}
				// The entry is removed only after every list removal succeeded. After a failure
				// the item still reads as watched and can be retried.
				watched.remove(itemId);
				loadWatch();
				SwingUtilities.invokeLater(() ->
					panel.showMessage("Removed from your watchlist"));
			}
			catch (Throwable t)
			{
				log.error("Could not unwatch item " + itemId, t);
				SwingUtilities.invokeLater(() ->
					panel.showMessage("Could not remove that watch"));
			}
		});
	}

	/** True when this item is watched, as of the last board load. Unknown reads as unwatched. */
	boolean isWatched(int itemId)
	{
		return watched.containsKey(itemId);
	}

	/** Adds or removes the watch, choosing by current state. */
	void toggleWatch(int itemId)
	{
		if (isWatched(itemId))
		{
			unwatchItem(itemId);
		}
		else
		{
			watchItem(itemId);
		}
	}

	/**
	 * The canonical item id behind whatever a menu handed us, so noted and placeholder ids resolve
	 * to the tradeable item.
	 */
	private int canonical(int itemId)
	{
		try
		{
			int id = itemManager.canonicalize(itemId);
			// Falls back to the given id when canonicalize throws or returns 0 or less.
			return id > 0 ? id : itemId;
		}
		catch (Throwable t)
		{
			return itemId;
		}
	}

	/** Adds one entry to a sub-menu. */
	private static void addSub(Menu menu, String option, Runnable action)
	{
		menu.createMenuEntry(-1)
			.setOption(option)
			.setType(MenuAction.RUNELITE)
			.onClick(e -> action.run());
	}

	/** Opens the sidebar and fills the item view. */
	private void showDetails(int itemId)
	{
		clientToolbar.openPanel(navButton);
		inspectItem(itemId);
	}

	/**
	 * Prints a result in the chat, prefixed with the Tordetor tag.
	 */
	private void chat(String text)
	{
		// Strip angle brackets so the text cannot inject its own formatting tags.
		String safe = text.replace("<", "").replace(">", "");
		chatMessageManager.queue(QueuedMessage.builder()
			.type(ChatMessageType.GAMEMESSAGE)
			.runeLiteFormattedMessage("<col=22c55e>Tordetor</col> " + safe)
			.build());
	}

	/**
	 * Fetches a live quote for one item and remembers its price line.
	 */
	private TordeTorApi.ItemQuote freshQuote(int itemId) throws IOException
	{
		TordeTorApi.ItemQuote quote = api.getItem(itemId);
		if (quote != null)
		{
			rememberPrice(itemId, quote.getBuy(), quote.getSell());
		}
		return quote;
	}

	/** Prints the item's current prices in the chat. */
	private void priceCheck(int itemId)
	{
		final String name = itemName(itemId);
		executor.submit(() ->
		{
			try
			{
				TordeTorApi.ItemQuote quote = freshQuote(itemId);
				chat(MenuCopy.priceCheck(quote != null && quote.getName() != null ? quote.getName() : name, quote));
			}
			catch (Throwable t)
			{
				log.error("Price check failed", t);
				chat("Could not reach Tordetor for a price.");
			}
		});
	}

	/**
	 * How much of this item the account holds in the inventory plus the last bank read.
	 */
	private long heldQty(int itemId)
	{
		Integer bag = inventoryHoldings.snapshot().get(itemId);
		// The sum is done in long.
		return (long) (bag == null ? 0 : bag) + bankHoldings.qty(itemId);
	}

	/**
	 * What the held quantity of an item is worth at the market, printed in the chat.
	 */
	private void sellValue(int itemId)
	{
		final String name = itemName(itemId);
		final long qty = heldQty(itemId);
		// Captured on the calling thread, together with the quantity, before the work moves to the
		// executor.
		final boolean bankSeen = bankHoldings.isSeen();
		executor.submit(() ->
		{
			try
			{
				TordeTorApi.ItemQuote quote = freshQuote(itemId);
				String line = MenuCopy.sellValue(quote != null && quote.getName() != null ? quote.getName() : name, qty, quote);
				// The bank is only counted once it has been seen.
				chat(bankSeen ? line : line + " Open your bank once to count it too.");
			}
			catch (Throwable t)
			{
				log.error("Sell value failed", t);
				chat("Could not reach Tordetor for a price.");
			}
		});
	}

	/**
	 * Prints a verdict in the chat for the offer in one GE slot, read off the client by slot.
	 */
	private void slotCall(int slot)
	{
		GrandExchangeOffer[] offers = client.getGrandExchangeOffers();
		if (offers == null || slot < 0 || slot >= offers.length || offers[slot] == null
			|| offers[slot].getState() == GrandExchangeOfferState.EMPTY)
		{
			return;
		}
		final GrandExchangeOffer offer = offers[slot];
		final boolean buy = offer.getState() == GrandExchangeOfferState.BUYING
			|| offer.getState() == GrandExchangeOfferState.BOUGHT
			|| offer.getState() == GrandExchangeOfferState.CANCELLED_BUY;
		final boolean done = offer.getState() == GrandExchangeOfferState.BOUGHT
			|| offer.getState() == GrandExchangeOfferState.SOLD;
		final int itemId = offer.getItemId();
		final long price = offer.getPrice();
		final int filled = offer.getQuantitySold();
		final int total = offer.getTotalQuantity();
		final String name = itemName(itemId);
		// An alert percent below 1 is replaced by 2.
		final int pct = config.offerAlertPercent() < 1 ? 2 : config.offerAlertPercent();
		final long floor = config.offerMarginFloor();
		executor.submit(() ->
		{
			try
			{
				// Finished offers only need collecting, so no quote is fetched for them.
				if (done)
				{
					chat(name + ": " + (buy ? "bought" : "sold") + " " + PriceFormat.gp(filled) + ". Collect it.");
					return;
				}
				// Use the quote OfferGuard already holds; fetch a fresh one only when it has none.
				TordeTorApi.ItemQuote quote = offerGuard.quoteOf(itemId);
				if (quote == null)
				{
					quote = freshQuote(itemId);
				}
				OfferAlert.Kind kind = quote == null ? OfferAlert.Kind.NONE
					: OfferAlert.classify(buy, price, quote.getBuy(), quote.getSell(),
						quote.getAfterTaxSell(), 0L, pct, floor);
				chat(MenuCopy.slotCall(name, buy, price, filled, total, quote, kind));
			}
			catch (Throwable t)
			{
				log.error("Slot call failed", t);
				chat("Could not reach Tordetor for a price.");
			}
		});
	}

	/** Opens the Tordetor website. */
	private void openSite()
	{
		LinkBrowser.browse(siteBase());
	}

	/** Deep-links to one item on the Tordetor site, falling back to the front page without an id. */
	private void openItemOnSite(int itemId)
	{
		if (itemId <= 0)
		{
			openSite();
			return;
		}
		// Canonicalize on the client thread, where the ItemManager may be read.
		clientThread.invoke(() ->
		{
			int id = itemId;
			try { id = itemManager.canonicalize(itemId); } catch (Throwable ignored) { }
			// Falls back to the given id when canonicalize throws or returns 0 or less.
			int finalId = id > 0 ? id : itemId;
			LinkBrowser.browse(SiteLinks.itemUrl(siteBase(), finalId));
		});
	}

	/** The configured site root, with the default address as the fallback. */
	private String siteBase()
	{
		// A blank or missing setting uses the default site. Otherwise the trimmed value is used.
		return config.siteUrl() == null || config.siteUrl().trim().isEmpty()
			? TordeTorConfig.DEFAULT_SITE_URL
			: config.siteUrl().trim();
	}

	private void setLinked(boolean linked)
	{
		state.setLinked(linked);
		panel.showState(linked, linked ? "Loading..." : "");
		refreshPanelSnapshot();

		// When linked, flips and plan load on the calling thread, one after the other. The
		// watchlist loads on the executor either way, and the sync goes through the gate.
		if (linked)
		{
			// Show loading until flips + plan land.
			state.setLoadingFlips(true);
			state.setLoadingBoard(true);
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				state.setSyncStatus("log in to sync");
				panel.showMessage("Log into OSRS to sync GE history");
			}
			refreshFlips();
			refreshPlanAndSignals();
			queueLocalSync();
		}
		loadWatch();
	}

	private void refreshFlips()
	{
		try
		{
			if (!session.isLinked())
			{
				state.setLinked(false);
				state.setLoadingFlips(false);
				return;
			}
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				state.setLoadingFlips(false);
				return;
			}
			state.setLoadingFlips(true);
			// One round trip for the placed flips and their summary.
			TordeTorApi.PlacedResult result = api.getPlacedResult();
			// A successful call proves the link, so the linked flag is set even if it had been
			// cleared.
			state.setLinked(true);
			state.setPlaced(result.getPlaced(), result.getSummary());
		}
		catch (FirebaseSession.NotLinkedException e)
		{
			state.setLinked(false);
			panel.showState(false, e.getMessage());
		}
		catch (IOException | RuntimeException e)
		{
			log.error("Could not refresh Tordetor flips", e);
			state.setNote("Could not load flips");
		}
		finally
		{
			state.setLoadingFlips(false);
			refreshPanelSnapshot();
		}
	}

	private void refreshPlanAndSignals()
	{
		try
		{
			if (!session.isLinked() || client.getGameState() != GameState.LOGGED_IN)
			{
				state.setLoadingBoard(false);
				return;
			}
			state.setLoadingBoard(true);
			TordeTorApi.Me me = api.getMe();
			Accent.set(me.getAccent());
			// Falls back to 8 slots when the account reports none.
			int slots = me.getSlots() > 0 ? me.getSlots() : 8;
			long account = me.getCapitalGp() > 0 ? me.getCapitalGp() : 125_000_000L;
			long known = cashTracker.getTotalKnownGp();
			// Capital is never below 125M. It only rises above the account figure when the bank
			// has been seen and the known gp is larger. For example, account 80M with 200M known
			// and the bank seen gives 200M. Account 80M with the bank unseen gives 125M.
			long capital = Math.max(account, 125_000_000L);
			if (cashTracker.isBankSeen() && known > capital)
			{
				capital = known;
			}
			// Pace is "fast" only for a check-in of 1 to 10 minutes. Zero or negative counts as
			// "steady".
			String pace = me.getCheckinMinutes() > 0 && me.getCheckinMinutes() <= 10 ? "fast" : "steady";
			TordeTorApi.Plan plan = api.getPlan(capital, slots, pace);
			state.setPlan(plan);
			if (config.showFatAndDips())
			{
				List<TordeTorApi.Dip> dips = api.getDips(24).getDips();
				// Alch dips are also filtered again when the board is drawn. That covers the
				// toggle being switched on before the next refresh.
				if (config.hideAlchDips() && dips != null)
				{
					List<TordeTorApi.Dip> filtered = new ArrayList<>();
					for (TordeTorApi.Dip d : dips)
					{
						if (d != null && !d.isAlchFloor())
						{
							filtered.add(d);
						}
					}
					dips = filtered;
				}
				state.setDips(dips);
			}
			else
			{
				// With the fat/dip board off, old dips are cleared so they cannot show up later.
				state.setDips(Collections.emptyList());
			}
		}
		catch (FirebaseSession.NotLinkedException e)
		{
			state.setLinked(false);
			panel.showState(false, e.getMessage());
		}
		catch (IOException | RuntimeException e)
		{
			log.error("Could not refresh Tordetor plan/signals", e);
			state.setNote("Could not load board");
		}
		finally
		{
			state.setLoadingBoard(false);
			refreshPanelSnapshot();
		}
	}

	/**
	 * Schedules a debounced local sync (GE history + live offers + net worth). Bursts of requests
	 * coalesce into one push, which waits until the next sync is allowed.
	 */
	private synchronized void requestLocalSync()
	{
		// The flag is set even when a debounce task is already pending. That way a request made
		// while a push is running is still seen at the end of pushLocalSync, which schedules one
		// more.
		syncCoalesce.set(true);
		long now = System.currentTimeMillis();
		long allowed = nextSyncAllowedAt.get() == null ? 0 : nextSyncAllowedAt.get();
		// The wait is at least 250 ms, or however long is left before the gate opens. With the
		// gate 4,000 ms ahead it waits 4,000 ms. With the gate already passed it waits 250 ms.
		long delayMs = Math.max(250, allowed - now);
		// At most one debounce task is pending at a time. Further requests only set the flag.
		if (syncDebounceTask != null && !syncDebounceTask.isDone())
		{
			return;
		}
		// The task forgets itself before it runs, so a gate it still finds closed can defer again.
		syncDebounceTask = executor.schedule(() ->
		{
			syncDebounceTask = null;
			queueLocalSync();
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private void queueLocalSync()
	{
		// Cleared on entry, so only requests that arrive after this point, during prep or the
		// push, cause a follow-up sync.
		syncCoalesce.set(false);
		if (!config.syncHistory())
		{
			return;
		}
		try
		{
			if (!session.isLinked())
			{
				return;
			}
		}
		catch (IOException e)
		{
			return;
		}
		if (client.getGameState() != GameState.LOGGED_IN)
		{
			state.setSyncStatus("log in to sync");
			return;
		}
		long now = System.currentTimeMillis();
		long allowed = nextSyncAllowedAt.get() == null ? 0 : nextSyncAllowedAt.get();
		// While the gate is closed the sync is deferred through the debounce, not dropped.
		if (now < allowed)
		{
			requestLocalSync();
			return;
		}
		// Inventory, GE slots, names and net worth are read on the client thread. The network push
		// runs on the executor with the captured copies.
		clientThread.invoke(() ->
		{
			try
			{
				if (config.showNetWorth())
				{
					netWorthTracker.revalue();
				}
				List<GeTrade> trades = geHistory.recent(HISTORY_SYNC_LIMIT);
				Map<Integer, String> names = new HashMap<>();
				for (GeTrade t : trades)
				{
					if (t != null && !names.containsKey(t.getItemId()))
					{
						names.put(t.getItemId(), itemName(t.getItemId()));
					}
				}
				List<TordeTorApi.GeLiveOffer> geOffers = snapshotLiveOffers();
				TordeTorApi.NetWorthSnap netWorth = snapshotNetWorth();
				long inv = cashTracker.getInventoryGp();
				long bank = cashTracker.getBankGp();
				boolean bankSeen = cashTracker.isBankSeen();
				String fp = fingerprint(trades, inv, bank, bankSeen, geOffers, netWorth);
				// Skips the push only when nothing changed and the last status shows a real
				// result. An empty status (first sync) or one starting "could not" (last push
				// failed) always pushes, even with a matching fingerprint.
				if (fp.equals(lastSyncFingerprint.get()) && !state.getSyncStatus().isEmpty()
					&& !state.getSyncStatus().startsWith("could not"))
				{
					return;
				}
				executor.submit(() -> pushLocalSync(trades, names, inv, bank, bankSeen, geOffers, netWorth, fp));
			}
			catch (Throwable t)
			{
				log.error("Could not prepare GE history sync", t);
			}
		});
	}

	/** Reads the GE slots into offer rows. Call on the client thread only. */
	private List<TordeTorApi.GeLiveOffer> snapshotLiveOffers()
	{
		List<TordeTorApi.GeLiveOffer> out = new ArrayList<>();
		GrandExchangeOffer[] offers;
		try
		{
			offers = client.getGrandExchangeOffers();
		}
		catch (Throwable t)
		{
			return out;
		}
		if (offers == null)
		{
			return out;
		}
		for (int i = 0; i < offers.length; i++)
		{
			GrandExchangeOffer offer = offers[i];
			if (offer == null || offer.getState() == GrandExchangeOfferState.EMPTY)
			{
				continue;
			}
			// Rows with no valid item are left out of both the upload and the fingerprint.
			if (offer.getItemId() <= 0)
			{
				continue;
			}
			TordeTorApi.GeLiveOffer row = new TordeTorApi.GeLiveOffer();
			// The slot is the array index, which identifies the GE slot.
			row.setSlot(i);
			row.setItemId(offer.getItemId());
			row.setItemName(itemName(offer.getItemId()));
			GrandExchangeOfferState st = offer.getState();
			boolean buy = st == GrandExchangeOfferState.BUYING
				|| st == GrandExchangeOfferState.BOUGHT
				|| st == GrandExchangeOfferState.CANCELLED_BUY;
			row.setSide(buy ? "buy" : "sell");
			row.setState(st == null ? "" : st.name());
			row.setPrice(offer.getPrice());
			row.setTotal(offer.getTotalQuantity());
			row.setFilled(offer.getQuantitySold());
			row.setSpent(offer.getSpent());
			out.add(row);
		}
		return out;
	}

	/** Builds the upload record from the tracker snapshot. */
	private TordeTorApi.NetWorthSnap snapshotNetWorth()
	{
		NetWorth w = netWorthTracker.snapshot();
		TordeTorApi.NetWorthSnap snap = new TordeTorApi.NetWorthSnap();
		snap.setCashGp(w.cashGp);
		snap.setInventoryCashGp(w.inventoryCashGp);
		snap.setInvItemsGp(w.invItemsGp);
		snap.setWornGp(w.wornGp);
		snap.setBankExcluded(!w.bankCounted);
		snap.setBankItemsGp(w.bankItemsGp);
		snap.setOffersGp(w.offersGp);
		snap.setInvGeGp(w.invGeGp);
		snap.setTotalGp(w.totalGp);
		snap.setBankItemsSeen(w.bankItemsSeen);
		snap.setSessionDeltaGp(w.sessionDeltaGp);
		snap.setSessionArmed(w.sessionArmed);
		snap.setAt(System.currentTimeMillis());
		return snap;
	}

	private void pushLocalSync(List<GeTrade> trades,
							   Map<Integer, String> names,
							   long inv, long bank, boolean bankSeen,
							   List<TordeTorApi.GeLiveOffer> geOffers,
							   TordeTorApi.NetWorthSnap netWorth,
							   String fingerprint)
	{
		state.setSyncing(true);
		state.setSyncStatus("syncing...");
		panel.showMessage("Syncing GE + net worth...");
		refreshPanelSnapshot();
		try
		{
			// Wealth is sent only when both toggles are on. Otherwise the snapshot is replaced by
			// null.
			boolean wealth = config.sendWealth() && config.showNetWorth();
			TordeTorApi.SyncResult result = api.syncLocal(inv, bank, bankSeen, trades, names, geOffers,
				wealth ? netWorth : null, wealth, config.countBank());
			// The fingerprint is stored only after the server accepted the push, so a failed push
			// never makes the same data look already sent.
			lastSyncFingerprint.set(fingerprint);
			// After a success the next sync may start 10 s later. A failure below sets a 60 s
			// backoff instead. A NotLinkedException leaves the gate as it was.
			nextSyncAllowedAt.set(System.currentTimeMillis() + SYNC_MIN_GAP_MS);
			// Adopt the server's history cutover so local lists drop trades from before it.
			Long previousCutover = state.getHistoryFrom();
			Long nextCutover = result.getHistoryFrom();
			state.setHistoryFrom(nextCutover);
			// When the server moved the cutover, trades before it no longer count. The session
			// baseline and the panel are rebuilt to match.
			if (JournalCutover.journalReset(previousCutover, nextCutover))
			{
				// The session baseline included the cleared trades, so start it over.
				netWorthTracker.rebaseSession();
				publishLocalSnapshot();
			}
			// The message order is: added trades first, then live slots, then an empty history,
			// then "up to date".
			int live = geOffers == null ? 0 : geOffers.size();
			String msg;
			if (result.getAdded() > 0)
			{
				msg = "Synced " + result.getAdded() + " trade" + (result.getAdded() == 1 ? "" : "s");
			}
			else if (live > 0)
			{
				msg = live + " live GE slot" + (live == 1 ? "" : "s") + " on site";
			}
			else if (trades.isEmpty())
			{
				msg = "No GE history yet";
			}
			else
			{
				msg = "History up to date";
			}
			state.setSyncStatus(msg);
			panel.showMessage(msg + " - on the website");
			// The server changed placed flips, so they are reloaded off this thread.
			if (result.getPlacedUpdated() > 0)
			{
				executor.submit(this::refreshFlips);
			}
			// A request arrived during this push, so schedule one more. It waits for the 10 s gate
			// set above.
			if (syncCoalesce.get())
			{
				requestLocalSync();
			}
		}
		catch (FirebaseSession.NotLinkedException e)
		{
			state.setLinked(false);
			state.setSyncStatus("");
			panel.showState(false, e.getMessage());
		}
		catch (IOException | RuntimeException e)
		{
			log.error("Could not sync GE history to Tordetor", e);
			// A failed push blocks syncs for a minute. Periodic and event-driven requests in that
			// window are deferred, not retried.
			nextSyncAllowedAt.set(System.currentTimeMillis() + SYNC_BACKOFF_MS);
			state.setSyncStatus("could not sync");
			panel.showMessage("Could not sync history; see error.log");
		}
		finally
		{
			state.setSyncing(false);
			refreshPanelSnapshot();
		}
	}

	/** Summarises what a sync would send, so an unchanged state can skip the push. */
	static String fingerprint(List<GeTrade> trades,
							  long inv, long bank, boolean bankSeen,
							  List<TordeTorApi.GeLiveOffer> geOffers,
							  TordeTorApi.NetWorthSnap netWorth)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(inv).append(':').append(bank).append(':').append(bankSeen).append('|');
		if (netWorth != null)
		{
			sb.append(netWorth.getWornGp()).append(':').append(netWorth.isBankExcluded()).append('|');
		}
		if (trades != null)
		{
			for (GeTrade t : trades)
			{
				if (t == null)
				{
					continue;
				}
				sb.append(t.getItemId()).append(',').append(t.isBuy() ? 'B' : 'S').append(',')
					.append(t.getQuantity()).append(',').append(t.getPrice()).append(',')
					.append(t.getTime()).append(';');
			}
		}
		sb.append('|');
		if (geOffers != null)
		{
			for (TordeTorApi.GeLiveOffer o : geOffers)
			{
				if (o == null)
				{
					continue;
				}
				sb.append(o.getSlot()).append(',').append(o.getItemId()).append(',')
					.append(o.getState()).append(',').append(o.getFilled()).append(',')
					.append(o.getSpent()).append(';');
			}
		}
		sb.append('|');
		if (netWorth != null)
		{
			sb.append(netWorth.getTotalGp()).append(',').append(netWorth.getInvGeGp()).append(',')
				.append(netWorth.getOffersGp()).append(',').append(netWorth.isBankItemsSeen())
				.append(',').append(netWorth.getSessionDeltaGp());
		}
		return sb.toString();
	}

	private void refreshGeItem(int realId)
	{
		if (realId <= 0)
		{
			state.clearGeItem();
			return;
		}
		try
		{
			// Fresh quote for the GE item tip.
			TordeTorApi.ItemQuote quote = api.getItem(realId);
			if (quote == null)
			{
				state.clearGeItem();
				return;
			}
			state.setGeItem(realId, quote);
		}
		catch (Throwable t)
		{
			log.error("Could not load Tordetor tip for item " + realId, t);
		}
	}

	private void queueGeItemRefresh(int itemId)
	{
		if (itemId <= 0)
		{
			state.clearGeItem();
			return;
		}
		// Canonicalize the id on the client thread (ItemManager), then fetch the price off it.
		clientThread.invoke(() ->
		{
			try
			{
				int realId = itemManager.canonicalize(itemId);
				if (realId <= 0)
				{
					realId = itemId;
				}
				int id = realId;
				executor.submit(() -> refreshGeItem(id));
			}
			catch (Throwable t)
			{
				log.error("Could not resolve GE item " + itemId, t);
			}
		});
	}

	@Subscribe
	public void onGameTick(GameTick tick)
	{
		try
		{
			if (client.getGameState() != GameState.LOGGED_IN)
			{
				return;
			}
			cashTracker.refreshInventory();
			if (config.showNetWorth())
			{
				// The counter only advances while net worth is shown. Every tick still publishes
				// the snapshot.
				netWorthTickCounter++;
				if (netWorthTickCounter >= NET_WORTH_REVALUE_TICKS)
				{
					netWorthTickCounter = 0;
					// Safety net for any change the container events missed.
					inventoryHoldings.refresh(client.getItemContainer(InventoryID.INVENTORY));
					ItemContainer bank = client.getItemContainer(InventoryID.BANK);
					// The bank is only re-read while its container is loaded. Otherwise the last
					// read stays.
					if (bank != null)
					{
						cashTracker.refreshBank();
						bankHoldings.refresh(bank);
					}
					revalueNetWorthAndPublish();
				}
				else
				{
					publishLocalSnapshot();
				}
			}
			else
			{
				publishLocalSnapshot();
			}

			// Refresh the GE tip only when the open item changed.
			if (!config.showGeTips())
			{
				return;
			}
			int itemId = GeView.tipItemId(client);
			// Swapping in the new id means a tip item change triggers one fetch, not one per tick.
			int previous = watchedGeItem.getAndSet(itemId);
			if (itemId != previous)
			{
				queueGeItemRefresh(itemId);
			}
		}
		catch (Throwable t)
		{
			// A slip on one tick must not stop tick handling for the session.
			log.error("Error on game tick", t);
		}
	}

	/**
	 * Rebuilds the per-item value marks for the bank and the profit marks for held items that
	 * were bought on the GE.
	 */
	private void rebuildItemMarks()
	{
		Map<Integer, Long> prices = new HashMap<>();
		// Each price is looked up once per rebuild. Failures and negative prices count as 0.
		ToLongFunction<Integer> priceOf = id -> prices.computeIfAbsent(id,
			k ->
			{
				try
				{
					return Math.max(0L, itemManager.getItemPrice(k));
				}
				catch (Throwable t)
				{
					return 0L;
				}
			});
		List<GeTrade> trades
			= geHistory == null ? Collections.emptyList() : geHistory.all();
		// Only items that were bought can have a profit mark.
		Set<Integer> bought = new HashSet<>();
		for (GeTrade t : trades)
		{
			if (t != null && t.isBuy())
			{
				bought.add(t.getItemId());
			}
		}
		Set<Integer> held = new HashSet<>(bankHoldings.snapshot().keySet());
		held.addAll(inventoryHoldings.snapshot().keySet());
		// Profit marks are limited to items both held now and bought in the journal.
		held.retainAll(bought);
		state.setItemMarks(
			BankView.valueMarks(bankHoldings.snapshot(), priceOf, config.bankValueMin()),
			BankView.profitMarks(held, priceOf, id ->
			{
				CostBasis.Open paid = CostBasis.openBuys(trades, id);
				return paid == null ? 0L : paid.each;
			}));
	}

	/** Advances the bank view mode and stores the setting. */
	private void cycleBankView()
	{
		BankView.Mode next = config.bankView().next();
		configManager.setConfiguration(TordeTorConfig.GROUP, "bankView", next);
		// Marks read item data, so rebuild them on the client thread.
		clientThread.invokeLater(this::rebuildItemMarks);
		if (panel != null)
		{
			SwingUtilities.invokeLater(() -> panel.setBankView(next.toString()));
		}
	}

	/** True while the deposit box interface is on screen, read on the client thread. */
	private boolean depositBoxOpen()
	{
		try
		{
			// Deposit box root widget.
			Widget box = client.getWidget(12582912);
			return box != null && !box.isHidden();
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	@Subscribe
	public void onItemContainerChanged(ItemContainerChanged event)
	{
		try
		{
			// Equipment re-reads worn gear; inventory and bank re-read cash and holdings.
			int id = event.getContainerId();
			if (id == InventoryID.EQUIPMENT.getId())
			{
				wornHoldings.refresh(client.getItemContainer(InventoryID.EQUIPMENT));
				revalueNetWorthAndPublish();
			}
			else if (id == InventoryID.INVENTORY.getId())
			{
				// Captured before the refresh, so a deposit can be told from the change.
				Map<Integer, Integer> beforeItems = inventoryHoldings.snapshot();
				long beforeCoins = cashTracker.getInventoryGp();
				boolean depositBox = depositBoxOpen();
				cashTracker.refreshInventory();
				inventoryHoldings.refresh(client.getItemContainer(InventoryID.INVENTORY));
				if (depositBox)
				{
					// With the deposit box open, coins and items leaving the inventory went to the bank.
					long afterCoins = cashTracker.getInventoryGp();
					// Only a drop in coins counts as a deposit. For example, 10,000 before and
					// 4,000 after records 6,000.
					if (beforeCoins > afterCoins)
					{
						cashTracker.applyCoinDeposit(beforeCoins - afterCoins);
					}
					bankHoldings.applyDeposit(
						DepositToBank.removed(beforeItems, inventoryHoldings.snapshot()),
						client.getItemContainer(InventoryID.BANK));
				}
				revalueNetWorthAndPublish();
			}
			else if (id == InventoryID.BANK.getId())
			{
				cashTracker.refreshBank();
				bankHoldings.refresh(client.getItemContainer(InventoryID.BANK));
				revalueNetWorthAndPublish();
			}
			// Equipment changes do not rebuild item marks. Only inventory and bank do.
			if (id == InventoryID.INVENTORY.getId()
				|| id == InventoryID.BANK.getId())
			{
				rebuildItemMarks();
			}
		}
		catch (Throwable t)
		{
			log.error("Error reading cash containers", t);
		}
	}

	/** Resets the per-menu guard before the client rebuilds the menu. */
	@Subscribe
	public void onClientTick(ClientTick tick)
	{
		// Entries are rebuilt each client tick, so the one-entry-per-menu guard is reset here.
		tordetorMenuAdded = false;
	}

	/**
	 * Adds one Tordetor entry, with a sub-menu, to the Examine, View offer and Back menus of an item.
	 */
	@Subscribe
	public void onMenuEntryAdded(MenuEntryAdded event)
	{
		try
		{
			if (tordetorMenuAdded || !config.openItemOnSite() || event == null)
			{
				return;
			}
			String option = event.getOption();
			if (option == null)
			{
				return;
			}
			int itemId = event.getItemId();
			if (itemId <= 0)
			{
				// No item on the entry: read it from the clicked GE slot, or from the open offer
				// screen for "Back".
				int slot = GeView.slotFromMenu(client, event.getActionParam1());
				if (slot >= 0)
				{
					itemId = GeView.itemInSlot(client, slot);
				}
				else if (GeView.offerScreenOpen(client) && "Back".equals(option))
				{
					itemId = GeView.tipItemId(client);
				}
			}
			if (itemId <= 0)
			{
				return;
			}
			// Only the entries that name this item.
			if (!"Examine".equals(option) && !"View offer".equals(option) && !"Back".equals(option))
			{
				return;
			}
			// 81 is the shift key code.
			if (config.menuNeedsShift() && !client.isKeyPressed(81))
			{
				return;
			}
			final int id = canonical(itemId);
			// Captured now, while the clicked slot is still known.
			final int slot = "View offer".equals(option) ? GeView.slotFromMenu(client, event.getActionParam1()) : -1;
			// Set only after every check passed, so a later qualifying entry in the same menu can
			// still add the entry.
			tordetorMenuAdded = true;
			MenuEntry top = client.createMenuEntry(-1)
				.setOption("<col=22c55e>Tordetor</col>")
				.setTarget(event.getTarget())
				.setType(MenuAction.RUNELITE)
				.onClick(e -> showDetails(id));
			// These entries only read, print or open; none acts on the game.
			Menu sub = top.createSubMenu();
			addSub(sub, "Details", () -> showDetails(id));
			addSub(sub, "Price check", () -> priceCheck(id));
			if (slot >= 0)
			{
				addSub(sub, "What now?", () -> slotCall(slot));
			}
			else
			{
				addSub(sub, "Sell value", () -> sellValue(id));
			}
			// Watch options are only offered when linked. The choice follows the watch state from
			// the last load.
			if (state.isLinked())
			{
				if (isWatched(id))
				{
					addSub(sub, "Unwatch", () -> unwatchItem(id));
				}
				else
				{
					addSub(sub, "Watch", () -> watchItem(id));
				}
			}
			addSub(sub, "Open on site", () -> openItemOnSite(id));
		}
		catch (Throwable t)
		{
			// A malformed event must not take item-menu handling down for the rest of the session.
			log.error("Error adding Tordetor menu entry", t);
		}
	}

	/** The item's real name; blank, "null" and id-only names fall back to the cache or the id. */
	private String itemName(int itemId)
	{
		if (itemId <= 0)
		{
			return "Item";
		}
		// Read before the lookup so a failed or unusable lookup can fall back to it. A good fresh
		// name replaces the cached one.
		String cached = itemNames.get(itemId);
		try
		{
			String name = itemManager.getItemComposition(itemId).getName();
			if (name != null)
			{
				name = name.trim();
			}
			if (name != null && !name.isEmpty() && !"null".equalsIgnoreCase(name)
				&& !name.equals(Integer.toString(itemId)))
			{
				itemNames.put(itemId, name);
				return name;
			}
		}
		catch (Throwable ignored)
		{
			// Fall back to the cached name below.
		}
		return cached != null ? cached : "Item " + itemId;
	}

	@Subscribe
	public void onVarbitChanged(VarbitChanged event)
	{
		try
		{
			// The GE offer item changed; refresh the tip for the new item.
			if (event.getVarpId() == 1151 || event.getVarbitId() == 4439)
			{
				int itemId = GeView.tipItemId(client);
				// Storing the id here stops the next tick from fetching the same item again.
				watchedGeItem.set(itemId);
				queueGeItemRefresh(itemId);
			}
		}
		catch (Throwable t)
		{
			log.error("Error handling GE item change", t);
		}
	}

	/** Binds the cash and holdings trackers to the logged-in OSRS account. */
	private void useAccount()
	{
		long hash;
		try
		{
			hash = client.getAccountHash();
		}
		catch (Throwable t)
		{
			return;
		}
		// -1 is treated as no account yet, and the trackers stay as they were.
		if (hash == -1L)
		{
			return;
		}
		cashTracker.setCountBank(config.countBank());
		// Resets only happen when the account actually changed.
		if (cashTracker.useAccount(hash))
		{
			// Bank seen/unseen is an account fact too.
			bankHoldings.useAccount();
			// Session baseline belongs to the previous account.
			netWorthTracker.onAccountChange();
			lastSyncFingerprint.set("");
		}
	}

	@Subscribe
	public void onConfigChanged(ConfigChanged event)
	{
		if (!TordeTorConfig.GROUP.equals(event.getGroup()))
		{
			return;
		}
		String key = event.getKey();
		// Only these keys change what is valued or pushed. Other keys change nothing here.
		if ("countBank".equals(key) || "sendWealth".equals(key) || "showNetWorth".equals(key))
		{
			// Valuation is client-thread work.
			clientThread.invokeLater(() ->
			{
				cashTracker.setCountBank(config.countBank());
				// Counting the bank changes what the session baseline measures.
				if ("countBank".equals(key))
				{
					netWorthTracker.rebaseSession();
				}
				revalueNetWorthAndPublish();
				// A config flip reshapes the next push; do not let it skip as an unchanged fingerprint.
				lastSyncFingerprint.set("");
				requestLocalSync();
			});
		}
	}

	@Subscribe
	public void onGameStateChanged(GameStateChanged event)
	{
		GameState gs = event.getGameState();
		state.setLoggedIn(gs == GameState.LOGGED_IN);
		// Both the login screen and logging in clear per-account data. That way a different
		// account never inherits the last one's cash, offers or trades.
		if (gs == GameState.LOGIN_SCREEN || gs == GameState.LOGGING_IN)
		{
			tracker.reset();
			cashTracker.onLogout();
			netWorthTracker.onLogout();
			offerGuard.clear();
			watchedGeItem.set(0);
			state.clearGeItem();
			state.setCash(cashTracker.getInventoryGp(), cashTracker.getBankGp(), cashTracker.isBankSeen());
			// Drop the last account's trades from the panel.
			state.setRecentTrades(Collections.emptyList());
			lastSyncFingerprint.set("");
			if (gs == GameState.LOGIN_SCREEN)
			{
				state.setSyncStatus(state.isLinked() ? "log in to sync" : "");
			}
			refreshPanelSnapshot();
		}
		else if (gs == GameState.LOGGED_IN)
		{
			// The push shows "syncing..." itself; a load or hop that pushes nothing keeps the last
			// result.
			if ("log in to sync".equals(state.getSyncStatus()))
			{
				state.setSyncStatus("");
			}
			// Bind to this account before anything else reads the trackers.
			useAccount();
			cashTracker.refreshInventory();
			inventoryHoldings.refresh(client.getItemContainer(InventoryID.INVENTORY));
			wornHoldings.refresh(client.getItemContainer(InventoryID.EQUIPMENT));
			state.setCash(cashTracker.getInventoryGp(), cashTracker.getBankGp(), cashTracker.isBankSeen());
			revalueNetWorthAndPublish();
			queueLocalSync();
			queueOfferGuard();
			executor.submit(this::refreshFlips);
			executor.submit(this::refreshPlanAndSignals);
		}
	}

	@Subscribe
	public void onGrandExchangeOfferChanged(GrandExchangeOfferChanged event)
	{
		try
		{
			GrandExchangeOffer offer = event.getOffer();
			if (offer == null)
			{
				return;
			}
			if (offer.getState() == GrandExchangeOfferState.EMPTY)
			{
				// Emptied slots are only acted on while logged in. Slot-clear events outside that
				// state are ignored.
				if (client.getGameState() == GameState.LOGGED_IN)
				{
					tracker.track(event.getSlot(), offer, System.currentTimeMillis());
					sync.slotEmptied(event.getSlot());
					// An emptied slot changes net worth and the live-slot list.
					revalueNetWorthAndPublish();
					lastSyncFingerprint.set("");
					requestLocalSync();
				}
				return;
			}

			// Null means this update produced nothing to send, but net worth and the sync still
			// refresh above.
			OfferEvent offerEvent = tracker.track(event.getSlot(), offer, System.currentTimeMillis());
			// Offer states feed both net worth and the live-slot list.
			revalueNetWorthAndPublish();
			lastSyncFingerprint.set("");
			requestLocalSync();
			queueOfferGuard();
			if (offerEvent == null)
			{
				return;
			}
			log.debug("GE offer update: {}", offerEvent);

			String itemName;
			try
			{
				itemName = itemManager.getItemComposition(offerEvent.getItemId()).getName();
			}
			catch (Throwable t)
			{
				itemName = "item " + offerEvent.getItemId();
			}

			final String name = itemName;
			executor.submit(() -> syncOffer(offerEvent, name));
		}
		catch (Throwable t)
		{
			log.error("Error handling Grand Exchange offer update", t);
		}
	}

	private void syncOffer(OfferEvent offerEvent, String itemName)
	{
		try
		{
			OfferSync.Result result = sync.handle(offerEvent, itemName);
			if (result == OfferSync.Result.PLACED_UPDATED)
			{
				String msg = "Updated your " + itemName + " flip";
				panel.showMessage(msg);
				if (config.notifyFlipUpdates())
				{
					notifyDesktop(msg);
				}
				// A changed flip is reloaded so the board shows the server's numbers.
				refreshFlips();
			}
			else if (result == OfferSync.Result.TRADE_LOGGED)
			{
				String msg = "Logged " + (offerEvent.isBuy() ? "buy" : "sell") + ": " + itemName;
				panel.showMessage(msg);
				if (config.notifyLoggedTrades())
				{
					notifyDesktop(msg);
				}
			}
		}
		catch (FirebaseSession.NotLinkedException e)
		{
			state.setLinked(false);
			panel.showState(false, e.getMessage());
		}
		catch (IOException | RuntimeException e)
		{
			// A failed sync must not take the Grand Exchange flow down with it.
			log.error("Could not sync " + itemName + " offer to Tordetor", e);
			panel.showMessage("Could not reach Tordetor; see error.log");
		}
	}

	/**
	 * Best-effort desktop notification through RuneLite's {@link Notifier}, when enabled.
	 */
	private void notifyDesktop(String message)
	{
		// Does nothing when notifications are off or there is no text.
		if (!config.desktopNotify() || message == null || message.isEmpty())
		{
			return;
		}
		try
		{
			notifier.notify(message);
		}
		catch (Throwable t)
		{
			log.error("Desktop notify failed", t);
		}
	}

	private void connect()
	{
		// Starting the link server and browser stays off the calling thread.
		executor.submit(() ->
		{
			try
			{
				// A blank address uses the default site, like the other site links.
				HttpUrl site = HttpUrl.parse(siteBase());
				if (site == null)
				{
					panel.showMessage("The Tordetor address in the plugin settings is not a valid URL");
					return;
				}
				// Any earlier link server is stopped first, so only the newest one can complete a
				// sign-in.
				stopLinkServer();
				LinkServer server = new LinkServer(this::linked);
				setLinkServer(server);
				// Stops this server after 5 minutes whether or not sign-in finished. The reference
				// is bound to this instance, so a later server is unaffected.
				executor.schedule(server::stop, LINK_TIMEOUT_MINUTES, TimeUnit.MINUTES);
				HttpUrl url = site.newBuilder()
					.addPathSegment("link")
					.addQueryParameter("port", String.valueOf(server.getPort()))
					.addQueryParameter("state", server.getState())
					.build();
				panel.showMessage("Finish connecting in your browser");
				LinkBrowser.browse(url.toString());
			}
			catch (IOException | RuntimeException e)
			{
				log.error("Could not start Tordetor connect", e);
				panel.showMessage("Could not start connecting; see error.log");
			}
		});
	}

	/**
	 * Completes browser sign-in on the link-server thread. On failure, clears the saved sign-in,
	 * shows a short error and rethrows.
	 */
	private void linked(String apiKey, String refreshToken) throws IOException
	{
		try
		{
			session.link(apiKey, refreshToken);
			// Fetching a token right away checks the new credentials before the plugin shows as
			// linked.
			session.getIdToken();
			setLinked(true);
		}
		catch (IOException | RuntimeException e)
		{
			log.error("Tordetor sign-in from browser did not work", e);
			session.unlink();
			state.setLinked(false);
			panel.showState(false, "Sign-in did not work; try again");
			// Rethrown so the link server sees the failure as well.
			throw e;
		}
	}

	private void disconnect()
	{
		executor.submit(() ->
		{
			try
			{
				stopLinkServer();
				session.unlink();
				setLinked(false);
			}
			catch (IOException | RuntimeException e)
			{
				log.error("Could not disconnect from Tordetor", e);
			}
		});
	}

	// Synchronized with stopLinkServer because connect, disconnect and shutDown run on different
	// threads.
	private synchronized void setLinkServer(LinkServer server)
	{
		linkServer = server;
	}

	private synchronized void stopLinkServer()
	{
		if (linkServer != null)
		{
			linkServer.stop();
			linkServer = null;
		}
	}
}
