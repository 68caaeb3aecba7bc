package com.tordetor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.client.game.ItemManager;

/**
 * The quantity of every item in this account's bank, keyed by canonical item
 * id. Coins and platinum tokens are left out. Holdings are loaded from and
 * saved to the account's bank file through {@link CashStore}.
 */
@Singleton
public class BankHoldings
{
	// Coins and platinum are cash, never stock.
	private static final int COINS = 995;
	private static final int PLATINUM = 13204;

	private final ItemManager itemManager;
	private final CashStore store;

	// Volatile whole-map swaps so readers never see a half-built map.
	private volatile Map<Integer, Integer> qtyById = Collections.emptyMap();
	/**
	 * Raw id to canonical id as last read from a live container; it is never filled from the saved
	 * file.
	 */
	private volatile Map<Integer, Integer> canonByRaw = Collections.emptyMap();
	private volatile boolean seen;

	@Inject
	public BankHoldings(ItemManager itemManager, CashStore store)
	{
		this.itemManager = itemManager;
		this.store = store;
	}

	/**
	 * Loads the bound account's saved bank (nothing if it has none). The
	 * raw-to-canonical map stays empty until the first real scan.
	 */
	public void useAccount()
	{
		// Runs after CashStore is bound; an unbound store gives null, which leaves the bank
		// unseen.
		Map<Integer, Integer> saved = store.loadBankItems();
		qtyById = saved == null ? Collections.emptyMap() : Collections.unmodifiableMap(saved);
		canonByRaw = Collections.emptyMap();
		// A saved file, even one with no valid entries, counts as seen, so deposits are applied
		// before the bank is next opened.
		seen = saved != null;
	}

	// Writes only on a change; a storage fault is swallowed so it never
	// reaches the caller.
	private void save(Map<Integer, Integer> next, Map<Integer, Integer> before)
	{
		// An unchanged map is not rewritten to disk.
		if (next.equals(before))
		{
			return;
		}
		try
		{
			store.saveBankItems(next);
		}
		catch (Throwable ignored)
		{
		}
	}

	public boolean isSeen()
	{
		return seen;
	}

	public int qty(int itemId)
	{
		// Ids of zero or less always read as 0.
		if (itemId <= 0)
		{
			return 0;
		}
		Integer q = qtyById.get(itemId);
		return q == null ? 0 : q;
	}

	/** The canonical id a raw bank id was read under, 0 if unknown. */
	public int canonicalOf(int rawId)
	{
		Integer id = canonByRaw.get(rawId);
		return id == null ? 0 : id;
	}

	public Map<Integer, Integer> snapshot()
	{
		// Returns the current unmodifiable map; a later swap replaces the field and leaves this
		// map as it was.
		return qtyById;
	}

	/** Drops the held quantities and marks the bank as unseen. */
	public void clear()
	{
		// The raw-to-canonical map is kept, so canonicalOf still answers after a clear.
		qtyById = Collections.emptyMap();
		seen = false;
	}

	/**
	 * Applies a deposit. If the bank container already shows every deposited
	 * item, it is simply re-read; otherwise the quantities still missing from
	 * the holdings are added on top of them.
	 */
	public void applyDeposit(Map<Integer, Integer> removed, ItemContainer bank)
	{
		// Deposits are ignored until the holdings have a baseline, whether loaded or scanned.
		if (!seen || removed == null || removed.isEmpty())
		{
			return;
		}
		// Without a container every live quantity is unknown (-1).
		Map<Integer, Integer> live = bank == null ? null : quantities(bank);
		Map<Integer, Integer> add = new HashMap<>();
		boolean containerHasAll = live != null;
		for (Map.Entry<Integer, Integer> e : removed.entrySet())
		{
			int id = e.getKey();
			int qty = e.getValue() == null ? 0 : e.getValue();
			if (id <= 0 || qty <= 0 || id == COINS || id == PLATINUM)
			{
				continue;
			}
			long liveQty = live == null ? -1 : live.getOrDefault(id, 0);
			// A live quantity of -1 marks the container as unknown.
			long miss = DepositToBank.stillMissing(qty(id), liveQty, qty);
			if (miss > 0)
			{
				containerHasAll = false;
				// Clamped so a huge long missing count cannot wrap when cast to int.
				add.put(id, miss > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) miss);
			}
		}
		// Only reached with a live container and nothing missing, so a full re-read gives the
		// exact counts.
		if (containerHasAll)
		{
			refresh(bank);
			return;
		}
		if (add.isEmpty())
		{
			return;
		}
		Map<Integer, Integer> before = qtyById;
		Map<Integer, Integer> next = new HashMap<>(before);
		// Missing amounts are added to existing counts, not used to replace them.
		add.forEach((id, qty) -> next.merge(id, qty, Integer::sum));
		qtyById = Collections.unmodifiableMap(next);
		save(next, before);
	}

	/** Re-reads the bank and swaps in the new maps. */
	public void refresh(ItemContainer bank)
	{
		if (bank == null)
		{
			return;
		}
		Map<Integer, Integer> next = quantities(bank);
		// Both maps are built before any field changes, so a reader never sees one map updated and
		// the other stale.
		Map<Integer, Integer> raws = rawCanonical(bank);
		Map<Integer, Integer> before = qtyById;
		qtyById = Collections.unmodifiableMap(next);
		save(next, before);
		canonByRaw = Collections.unmodifiableMap(raws);
		seen = true;
	}

	// Raw bank id -> canonical id, with the same filter as the holdings.
	private Map<Integer, Integer> rawCanonical(ItemContainer bank)
	{
		Map<Integer, Integer> raws = new HashMap<>();
		Item[] items = bank.getItems();
		if (items == null)
		{
			return raws;
		}
		for (Item item : items)
		{
			if (item == null || item.getId() <= 0 || item.getQuantity() <= 0)
			{
				continue;
			}
			int raw = item.getId();
			if (raw == COINS || raw == PLATINUM)
			{
				continue;
			}
			int id = canonicalize(raw);
			// The canonical id is checked again, because a variant could canonicalize to a cash
			// id.
			if (id > 0 && id != COINS && id != PLATINUM)
			{
				raws.put(raw, id);
			}
		}
		return raws;
	}

	// Quantities summed by canonical id, so noted and placeholder variants
	// join their base item's row. Cash is skipped.
	private Map<Integer, Integer> quantities(ItemContainer bank)
	{
		Map<Integer, Integer> next = new HashMap<>();
		Item[] items = bank.getItems();
		if (items == null)
		{
			return next;
		}
		for (Item item : items)
		{
			if (item == null || item.getId() <= 0 || item.getQuantity() <= 0)
			{
				continue;
			}
			int raw = item.getId();
			if (raw == COINS || raw == PLATINUM)
			{
				continue;
			}
			int id = canonicalize(raw);
			if (id <= 0 || id == COINS || id == PLATINUM)
			{
				continue;
			}
			// Several raw variants of one item add into a single canonical count.
			next.merge(id, item.getQuantity(), Integer::sum);
		}
		return next;
	}

	// Falls back to the raw id if the item manager fails.
	private int canonicalize(int itemId)
	{
		try
		{
			return itemManager.canonicalize(itemId);
		}
		catch (Throwable t)
		{
			return itemId;
		}
	}
}
