package com.tordetor;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.api.Client;
import net.runelite.api.GrandExchangeOffer;
import net.runelite.client.game.ItemManager;

/**
 * The net worth inputs: cash from CashTracker, inventory, worn and bank items
 * from their holdings, and GE offers read from the client on each revalue.
 * Bank items count only once the bank has been seen. Also keeps the session
 * baseline the session delta is measured against.
 */
@Singleton
public class NetWorthTracker
{
	private final Client client;
	private final ItemManager itemManager;
	private final CashTracker cashTracker;
	private final InventoryHoldings inventoryHoldings;
	private final BankHoldings bankHoldings;
	private final WornHoldings wornHoldings;

	/** Values as of the last revalue. */
	private volatile long invItemsGp;
	private volatile long wornGp;
	private volatile long bankItemsGp;
	private volatile long offersGp;
	private volatile Long sessionBaseline;
	private volatile boolean sessionArmed;

	@Inject
	public NetWorthTracker(Client client, ItemManager itemManager, CashTracker cashTracker,
		InventoryHoldings inventoryHoldings, BankHoldings bankHoldings,
		WornHoldings wornHoldings)
	{
		this.client = client;
		this.itemManager = itemManager;
		this.cashTracker = cashTracker;
		this.inventoryHoldings = inventoryHoldings;
		this.bankHoldings = bankHoldings;
		this.wornHoldings = wornHoldings;
	}

	/** Revalue everything from scratch. */
	public void revalue()
	{
		// Values are refreshed before arming, so a new baseline is taken from this revalue's
		// figures.
		invItemsGp = ItemValue.estimate(inventoryHoldings.snapshot(), this::price);
		wornGp = ItemValue.estimate(wornHoldings.snapshot(), this::price);
		// An unseen bank is valued at 0 without asking for its snapshot.
		bankItemsGp = bankHoldings.isSeen()
			? ItemValue.estimate(bankHoldings.snapshot(), this::price) : 0L;
		offersGp = OfferValue.estimate(safeOffers(), this::price);
		armSessionIfReady();
	}

	/** Clears the session and every value except the bank's. */
	public void onLogout()
	{
		sessionBaseline = null;
		sessionArmed = false;
		offersGp = 0L;
		invItemsGp = 0L;
		wornGp = 0L;
	}

	public void onAccountChange()
	{
		onLogout();
		// A change of account also clears the bank value, which onLogout keeps.
		bankItemsGp = 0L;
	}

	/** Discard the prior baseline and arm again once state has loaded. */
	public void rebaseSession()
	{
		sessionBaseline = null;
		sessionArmed = false;
		// If state is already ready this arms at once with the current total, so the delta
		// restarts at 0.
		armSessionIfReady();
	}

	/** Compose a fresh presentation snapshot from the live inputs. */
	public NetWorth snapshot()
	{
		long total = totalNow();
		// Until armed, the delta reads 0.
		long delta = sessionArmed && sessionBaseline != null ? total - sessionBaseline : 0L;
		return new NetWorth(cashTracker.getTotalKnownGp(), cashTracker.getInventoryGp(),
			invItemsGp, wornGp, bankItemsGp, offersGp,
			bankHoldings.isSeen(), cashTracker.isCountBank(), delta, sessionArmed);
	}

	boolean isSessionArmed()
	{
		return sessionArmed;
	}

	Long getSessionBaseline()
	{
		return sessionBaseline;
	}

	private void armSessionIfReady()
	{
		// An armed baseline is never moved here; only rebaseSession, onLogout and onAccountChange
		// clear it.
		if (sessionArmed)
		{
			return;
		}
		if (!SessionDelta.ready(inventoryHoldings.isSeen(), bankHoldings.isSeen(),
			cashTracker.isCountBank()))
		{
			return;
		}
		// The baseline goes through the same NetWorth rules as snapshot, so an unchanged state
		// gives a delta of exactly 0.
		sessionBaseline = totalNow();
		sessionArmed = true;
	}

	private long totalNow()
	{
		return new NetWorth(cashTracker.getTotalKnownGp(), cashTracker.getInventoryGp(),
			invItemsGp, wornGp, bankItemsGp, offersGp, bankHoldings.isSeen(),
			cashTracker.isCountBank(), 0L, false).totalGp;
	}

	private GrandExchangeOffer[] safeOffers()
	{
		try
		{
			return client.getGrandExchangeOffers();
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	private long price(int itemId)
	{
		try
		{
			// Negative prices and any failure read as 0, which ItemValue skips as unpriced.
			return Math.max(0L, itemManager.getItemPrice(itemId));
		}
		catch (Throwable t)
		{
			return 0L;
		}
	}
}
