/*
 * Keeps a running gold-piece total for the current account: coins plus platinum tokens counted
 * from the inventory and, when enabled, the bank, with a snapshot restored from and saved to a
 * CashStore. The refresh methods recount a live container and save only when the count changed.
 * applyCoinDeposit credits coins that left the inventory but do not yet show in the live bank.
 * useAccount saves the old account's figures before pointing the store at the new account and
 * reloading, so each account keeps its own totals. Fields are volatile so that readers on other
 * threads see the latest values.
 */
package com.tordetor;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.InventoryID;
import net.runelite.api.ItemContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class CashTracker
{
	private static final Logger log = LoggerFactory.getLogger(CashTracker.class);

	private static final int COINS = 995;
	private static final int PLATINUM = 13204;
	/**
	 * Each platinum token counts as 1000 gp in countGp.
	 */
	private static final long PLATINUM_VALUE = 1000L;

	private final Client client;
	private final CashStore store;

	private volatile long inventoryGp;
	private volatile long bankGp;
	private volatile boolean bankSeen;
	private volatile long savedAt;
	private volatile boolean dirty;

	private volatile boolean countBank = true;
	/**
	 * Long.MIN_VALUE marks that no account has been chosen yet, so the first useAccount call with
	 * a real hash switches and loads.
	 */
	private volatile long account = Long.MIN_VALUE;

	@Inject
	public CashTracker(Client client, CashStore store)
	{
		this.client = client;
		this.store = store;
		restore();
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

	public long getSavedAt()
	{
		return savedAt;
	}

	public long getTotalKnownGp()
	{
		// Bank coins count only once a bank count exists and counting is on; e.g. 500 in the
		// inventory, 2000 cached in the bank and countBank false gives 500.
		return inventoryGp + ((bankSeen && countBank) ? bankGp : 0L);
	}

	public void setCountBank(boolean countBank)
	{
		this.countBank = countBank;
	}

	public boolean isCountBank()
	{
		return countBank;
	}

	public boolean useAccount(long accountHash)
	{
		if (accountHash == account)
		{
			return false;
		}
		// Saves pending changes under the previous account before the store is pointed at the new
		// one.
		persist();
		account = accountHash;
		store.useAccount(accountHash);
		inventoryGp = 0L;
		bankGp = 0L;
		bankSeen = false;
		savedAt = 0L;
		dirty = false;
		// State is zeroed first so that an account with no saved snapshot starts at zero instead
		// of inheriting the old figures.
		restore();
		return true;
	}

	public void restore()
	{
		CashStore.Snapshot snap = store.load();
		if (snap == null)
		{
			// With no snapshot, the in-memory values are left as they are.
			return;
		}
		inventoryGp = snap.getInventoryGp();
		bankGp = snap.getBankGp();
		bankSeen = snap.isBankSeen();
		savedAt = snap.getSavedAt();
		dirty = false;
	}

	public void refreshInventory()
	{
		ItemContainer inv = client.getItemContainer(InventoryID.INVENTORY);
		if (inv == null)
		{
			return;
		}
		long next = countGp(inv);
		if (next != inventoryGp)
		{
			inventoryGp = next;
			dirty = true;
			persist();
		}
	}

	public void applyCoinDeposit(long removed)
	{
		if (!countBank || !bankSeen || removed <= 0L)
		{
			return;
		}
		ItemContainer bank = client.getItemContainer(InventoryID.BANK);
		long live = bank == null ? -1L : countGp(bank);
		// Example: cached 10000, live 10000 and removed 500 give a miss of 500, which is added to
		// the cache; a live count of 10500 gives 0, and the live bank is recounted instead.
		long miss = DepositToBank.stillMissing(bankGp, live, removed);
		// A zero result with the bank open means the deposit is already visible, so the live count
		// replaces the cache.
		if (miss == 0L && bank != null)
		{
			refreshBank();
			return;
		}
		// A zero result with no bank open leaves nothing to add; stillMissing never returns a
		// negative value.
		if (miss <= 0L)
		{
			return;
		}
		long next = bankGp + miss;
		// Saturate instead of wrapping on overflow
		bankGp = next < bankGp ? Long.MAX_VALUE >> 2 : next;
		dirty = true;
		persist();
	}

	public void refreshBank()
	{
		if (!countBank)
		{
			return;
		}
		ItemContainer bank = client.getItemContainer(InventoryID.BANK);
		if (bank == null)
		{
			return;
		}
		long next = countGp(bank);
		// The first successful count always saves, even when it equals the cached value, because
		// it sets bankSeen.
		if (!bankSeen || next != bankGp)
		{
			bankGp = next;
			bankSeen = true;
			dirty = true;
			persist();
		}
	}

	public void onLogout()
	{
		persist();
	}

	public void persist()
	{
		// Skips only when nothing changed and a save has already happened; a savedAt of zero
		// forces the first save.
		if (!dirty && savedAt > 0L)
		{
			return;
		}
		try
		{
			store.save(inventoryGp, bankGp, bankSeen);
			savedAt = System.currentTimeMillis();
			dirty = false;
		}
		catch (IOException e)
		{
			// dirty stays true on failure, so the next persist tries again.
			log.error("Could not save last-known cash", e);
		}
	}

	static long countGp(ItemContainer container)
	{
		if (container == null)
		{
			return 0L;
		}
		long coins = container.count(COINS);
		long platinum = container.count(PLATINUM);
		// Example: 2500 coins and 3 platinum give 2500 + 3000 = 5500.
		return coins + platinum * PLATINUM_VALUE;
	}
}
