/*
 * Holds the plugin's shared view of site data and game readings in one singleton, from link and
 * sync flags to cash, cached hover price lines and bank marks. Every field is either volatile or a
 * concurrent holder. Setters replace whole lists or maps rather than editing them, and the list,
 * map and string setters turn null into an empty value so readers skip null checks. Lookups such
 * as placedFor scan the current list and return a match or null, and setLinked(false) wipes the
 * site-side data.
 */
package com.tordetor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Singleton;

import com.tordetor.TordeTorApi.Dip;
import com.tordetor.TordeTorApi.FatSpread;
import com.tordetor.TordeTorApi.ItemQuote;
import com.tordetor.TordeTorApi.PlacedFlip;
import com.tordetor.TordeTorApi.PlacedSummary;
import com.tordetor.TordeTorApi.Plan;
import com.tordetor.TordeTorApi.PlanPosition;
import com.tordetor.TordeTorApi.Signal;
import com.tordetor.TordeTorApi.Signals;

@Singleton
public class TordeTorState
{
	private volatile boolean linked;

	/**
	 * These lists are never modified here, only replaced. Each loop below reads the volatile field
	 * once, so a concurrent replacement never mixes two lists within one scan.
	 */
	private volatile List<PlacedFlip> placed = Collections.emptyList();
	private volatile PlacedSummary summary;

	// Plan recommendations.
	private volatile List<PlanPosition> recommendations = Collections.emptyList();
	/** Margin rows from the last plan. */
	private volatile List<FatSpread> fat = Collections.emptyList();
	private volatile List<Dip> dips = Collections.emptyList();
	private volatile String planPace = "";
	private volatile long planGpPerHour;
	private volatile List<Signal> cheap = Collections.emptyList();
	private volatile List<Signal> dear = Collections.emptyList();

	private volatile ItemQuote geItem;
	/**
	 * 0 means no item; clearGeItem and setLinked(false) both reset it along with geItem.
	 */
	private volatile int geItemId;
	private volatile String note = "";

	// Last-known cash. bankSeen tells whether bankGp has been read.
	private volatile long inventoryGp;
	private volatile long bankGp;
	private volatile boolean bankSeen;

	private volatile List<GeTrade> recentTrades = Collections.emptyList();
	/**
	 * Null means unset, and setLinked(false) returns it to null.
	 */
	private volatile Long historyFrom;
	private volatile boolean loadingBoard;
	private volatile boolean loadingFlips;
	private volatile boolean syncing;
	private volatile boolean loggedIn;
	private volatile String syncStatus = "";

	// Cached price lines by item id.
	private final Map<Integer, String> hoverPrices = new ConcurrentHashMap<>();
	// Last hovered item id.
	private final AtomicInteger hoverItem = new AtomicInteger();
	private volatile Map<Integer, BankView.Mark> valueMarks = Collections.emptyMap();
	private volatile Map<Integer, BankView.Mark> profitMarks = Collections.emptyMap();

	public Map<Integer, BankView.Mark> getValueMarks()
	{
		return valueMarks;
	}

	public Map<Integer, BankView.Mark> getProfitMarks()
	{
		return profitMarks;
	}

	public void setItemMarks(Map<Integer, BankView.Mark> value,
		Map<Integer, BankView.Mark> profit)
	{
		// Null becomes an empty map, so getValueMarks and getProfitMarks never return null. Both
		// maps are swapped in the same call.
		this.valueMarks = value == null ? Collections.emptyMap() : value;
		this.profitMarks = profit == null ? Collections.emptyMap() : profit;
	}

	public boolean isLinked()
	{
		return linked;
	}

	/**
	 * Unlinking clears everything tied to the site account, the note and the GE item among it.
	 * Cash and login state belong to the game and stay, as do hover prices and bank marks.
	 */
	public void setLinked(boolean linked)
	{
		this.linked = linked;
		// Only false clears anything; setting true leaves any earlier data in place.
		if (!linked)
		{
			placed = Collections.emptyList();
			summary = null;
			recommendations = Collections.emptyList();
			fat = Collections.emptyList();
			dips = Collections.emptyList();
			planPace = "";
			planGpPerHour = 0;
			cheap = Collections.emptyList();
			dear = Collections.emptyList();
			geItem = null;
			geItemId = 0;
			note = "";
			recentTrades = Collections.emptyList();
			historyFrom = null;
			loadingBoard = false;
			loadingFlips = false;
			syncing = false;
			syncStatus = "";
		}
	}

	public boolean isLoadingBoard()
	{
		return loadingBoard;
	}

	public void setLoadingBoard(boolean loadingBoard)
	{
		this.loadingBoard = loadingBoard;
	}

	public boolean isLoadingFlips()
	{
		return loadingFlips;
	}

	public void setLoadingFlips(boolean loadingFlips)
	{
		this.loadingFlips = loadingFlips;
	}

	public boolean isSyncing()
	{
		return syncing;
	}

	public void setSyncing(boolean syncing)
	{
		this.syncing = syncing;
	}

	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn)
	{
		this.loggedIn = loggedIn;
	}

	public String getSyncStatus()
	{
		return syncStatus;
	}

	public void setSyncStatus(String syncStatus)
	{
		this.syncStatus = syncStatus == null ? "" : syncStatus;
	}

	public List<FatSpread> getFat()
	{
		return fat;
	}

	public List<Dip> getDips()
	{
		return dips;
	}

	public void setDips(List<Dip> dips)
	{
		this.dips = dips == null ? Collections.emptyList() : dips;
	}

	public long getInventoryGp()
	{
		return inventoryGp;
	}

	public long getBankGp()
	{
		return bankGp;
	}

	public boolean isBankSeen()
	{
		return bankSeen;
	}

	/** Latest cash readings; negative amounts become zero. */
	public void setCash(long inventoryGp, long bankGp, boolean bankSeen)
	{
		// Math.max with the int 0 widens to long: -250 becomes 0, and 4,000 stays 4,000.
		this.inventoryGp = Math.max(0, inventoryGp);
		this.bankGp = Math.max(0, bankGp);
		// A bankGp of 0 with bankSeen false means the bank is unread, not empty. TordeTorOverlay
		// adds bankGp only when this is true.
		this.bankSeen = bankSeen;
	}

	public List<GeTrade> getRecentTrades()
	{
		return recentTrades;
	}

	public void setRecentTrades(List<GeTrade> trades)
	{
		this.recentTrades = trades == null ? Collections.emptyList() : trades;
	}

	public Long getHistoryFrom()
	{
		return historyFrom;
	}

	public void setHistoryFrom(Long historyFrom)
	{
		this.historyFrom = historyFrom;
	}

	public List<PlacedFlip> getPlaced()
	{
		return placed;
	}

	public PlacedSummary getSummary()
	{
		return summary;
	}

	/** Sets the placed flips and their summary together. */
	public void setPlaced(List<PlacedFlip> placed, PlacedSummary summary)
	{
		this.placed = placed == null ? Collections.emptyList() : placed;
		this.summary = summary;
	}

	public List<PlanPosition> getRecommendations()
	{
		return recommendations;
	}

	public String getPlanPace()
	{
		return planPace;
	}

	public long getPlanGpPerHour()
	{
		return planGpPerHour;
	}

	public void setPlan(Plan plan)
	{
		// A null plan clears the plan fields but leaves dips alone, since setDips owns them.
		if (plan == null)
		{
			recommendations = Collections.emptyList();
			fat = Collections.emptyList();
			planPace = "";
			planGpPerHour = 0;
			return;
		}

		recommendations = plan.getPositions() == null ? Collections.emptyList() : plan.getPositions();
		fat = plan.getFat() == null ? Collections.emptyList() : plan.getFat();
		planPace = plan.getPace() == null ? "" : plan.getPace();
		// A positive suggested rate wins; otherwise the expected rate is used as is. For example,
		// suggested 0 and expected 300,000 gives 300,000.
		long suggested = plan.getSuggestedGpPerHour();
		planGpPerHour = suggested > 0 ? suggested : plan.getExpectedGpPerHour();
	}

	public List<Signal> getCheap()
	{
		return cheap;
	}

	public List<Signal> getDear()
	{
		return dear;
	}

	public void setSignals(Signals signals)
	{
		if (signals == null)
		{
			cheap = Collections.emptyList();
			dear = Collections.emptyList();
			return;
		}

		cheap = signals.getCheap() == null ? Collections.emptyList() : signals.getCheap();
		dear = signals.getDear() == null ? Collections.emptyList() : signals.getDear();
	}

	public ItemQuote getGeItem()
	{
		return geItem;
	}

	public int getGeItemId()
	{
		return geItemId;
	}

	public void setGeItem(int itemId, ItemQuote quote)
	{
		this.geItemId = itemId;
		this.geItem = quote;
	}

	public void clearGeItem()
	{
		this.geItemId = 0;
		this.geItem = null;
	}

	public String getNote()
	{
		return note;
	}

	public void setNote(String note)
	{
		this.note = note == null ? "" : note;
	}

	public PlacedFlip placedFor(int itemId)
	{
		// Returns the first flip for the item that is not done. If every match is done it returns
		// the last of them, and null if there is none. For [done A, buying B] it gives B; for
		// [done A, done C] it gives C.
		PlacedFlip match = null;
		for (PlacedFlip f : placed)
		{
			if (f.getItemId() == itemId)
			{
				if (!"done".equals(f.getStatus()))
				{
					return f;
				}
				match = f;
			}
		}
		return match;
	}

	public PlanPosition recommendationFor(int itemId)
	{
		// The first match in plan order wins; with no match the result is null.
		for (PlanPosition p : recommendations)
		{
			if (p.getId() == itemId)
			{
				return p;
			}
		}
		return null;
	}

	public Signal signalFor(int itemId)
	{
		// cheap is scanned before dear, so an id present in both returns the cheap signal.
		for (Signal s : cheap)
		{
			if (s.getId() == itemId)
			{
				return s;
			}
		}
		for (Signal s : dear)
		{
			if (s.getId() == itemId)
			{
				return s;
			}
		}
		return null;
	}

	public FatSpread fatFor(int itemId)
	{
		for (FatSpread f : fat)
		{
			if (f.getId() == itemId)
			{
				return f;
			}
		}
		return null;
	}

	public Dip dipFor(int itemId)
	{
		for (Dip d : dips)
		{
			if (d.getId() == itemId)
			{
				return d;
			}
		}
		return null;
	}

	public Map<Integer, String> highlightLabels()
	{
		// A new map is built on each call. Flips with status done are skipped, and a later flip
		// for the same item overwrites an earlier one's label.
		Map<Integer, String> out = new HashMap<>();
		for (PlacedFlip f : placed)
		{
			if ("done".equals(f.getStatus()))
			{
				continue;
			}
			// The label is "sell" at the ask once the flip is selling or fully bought, for example
			// 100 bought of 100 units. Otherwise it is "buy" at the bid, for example 40 of 100.
			if ("selling".equals(f.getStatus()) || f.getBought() >= f.getUnits())
			{
				out.put(f.getItemId(), "sell " + PriceFormat.gp(f.getAsk()));
			}
			else
			{
				out.put(f.getItemId(), "buy " + PriceFormat.gp(f.getBid()));
			}
		}
		return out;
	}

	public void rememberPrice(int itemId, String line)
	{
		// Ids of 0 or below and null or empty lines are ignored, which keeps nulls out of the
		// concurrent map. A new line for the same id replaces the old one.
		if (itemId <= 0 || line == null || line.isEmpty())
		{
			return;
		}
		hoverPrices.put(itemId, line);
	}

	public String priceLine(int itemId)
	{
		// Returns null when no line has been remembered for the id.
		return hoverPrices.get(itemId);
	}

	public void setHoverItem(int itemId)
	{
		// Negative ids are stored as 0, which is also the value the counter starts at.
		hoverItem.set(Math.max(0, itemId));
	}

	public int hoverItem()
	{
		return hoverItem.get();
	}

}
