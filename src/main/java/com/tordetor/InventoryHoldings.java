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
 * Which items the player is carrying, by canonical id, leaving out coins and
 * platinum tokens.
 */
@Singleton
public class InventoryHoldings
{
	// Currency is left out of the item counts.
	private static final int COINS = 995;
	private static final int PLATINUM = 13204;

	private final ItemManager itemManager;

	/**
	 * Both maps are replaced whole on refresh, so a reader holding one sees a complete map, never
	 * a half-built one.
	 */
	private volatile Map<Integer, Integer> qtyById = Collections.emptyMap();
	private volatile Map<Integer, Integer> canonByRaw = Collections.emptyMap();
	private volatile boolean seen = false;

	@Inject
	public InventoryHoldings(ItemManager itemManager)
	{
		this.itemManager = itemManager;
	}

	public boolean isSeen()
	{
		return seen;
	}

	/** Canonical id for a raw id seen in the last refresh, or 0 when it was
	 *  not there. */
	public int canonicalOf(int rawId)
	{
		Integer c = canonByRaw.get(rawId);
		return c == null ? 0 : c;
	}

	/** Canonical id to quantity. Replaced on every refresh; never mutated in
	 *  place. */
	public Map<Integer, Integer> snapshot()
	{
		return qtyById;
	}

	/** Rebuild from a fresh inventory container. */
	public void refresh(ItemContainer inv)
	{
		if (inv == null)
		{
			return; // keep the current state
		}
		Map<Integer, Integer> next = new HashMap<>();
		Map<Integer, Integer> raws = new HashMap<>();
		Item[] items = inv.getItems();
		if (items != null)
		{
			for (Item item : items)
			{
				if (item == null || item.getId() <= 0 || item.getQuantity() <= 0)
				{
					continue;
				}
				int raw = item.getId();
				// Currency is checked on the raw id and again after canonicalize, so a variant
				// that canonicalizes to coins or platinum is left out too.
				if (raw == COINS || raw == PLATINUM)
				{
					continue;
				}
				// Two raw ids with the same canonical id add their quantities under that one id.
				int id = canonicalize(raw);
				if (id <= 0 || id == COINS || id == PLATINUM)
				{
					continue;
				}
				next.merge(id, item.getQuantity(), Integer::sum);
				raws.put(raw, id);
			}
		}
		qtyById = Collections.unmodifiableMap(next);
		canonByRaw = Collections.unmodifiableMap(raws);
		// seen is set only after both maps are published, and a null container never sets it.
		seen = true;
	}

	private int canonicalize(int itemId)
	{
		try
		{
			return itemManager.canonicalize(itemId);
		}
		catch (Throwable t)
		{
			return itemId; // fall back to the raw id
		}
	}
}
