/*
 * Checks OfferSync's handling of offer events directly against Harness's site, reading back its
 * placed flips, trades and syncs. It also checks the running plugin's sync timing through typed
 * commands.
 */
package com.tordetor;

import com.google.gson.JsonObject;

import java.io.IOException;

import net.runelite.api.GrandExchangeOfferState;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** OfferSync's rules against the site stand-in, and the plugin's sync gate. */
public class SyncTest
{
	private static OfferEvent event(int slot, int item, GrandExchangeOfferState state, int total, int filled, long spent)
	{
		// The price is spent divided by filled, and max(1, filled) keeps a zero fill from dividing
		// by zero: 14_400_000 over 1200 gives 12000.
		return new OfferEvent(slot, item, state, spent / Math.max(1, filled), total, filled, spent, 1);
	}

	/**
	 * Reads one leg count from the first placed flip for the item, and fails when there is none.
	 */
	private static int flip(Harness h, int item, String leg)
	{
		for (JsonObject f : h.site.placed())
		{
			if (f.get("itemId").getAsInt() == item)
			{
				return f.get(leg).getAsInt();
			}
		}
		throw new AssertionError("no flip for " + item);
	}

	@Test
	public void placedFlipWinsAndFillsAreCappedAndNeverMoveBack() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.connect();
			OfferSync sync = h.get(OfferSync.class);
			// 1200 bought reaches the flip as 1000, and no trade is logged for a placed flip.
			assertEquals(OfferSync.Result.PLACED_UPDATED, sync.handle(event(0, 12695, GrandExchangeOfferState.BOUGHT, 1200, 1200, 14_400_000), "x"));
			assertEquals(1000, flip(h, 12695, "bought"));
			assertEquals(0, h.site.trades().size());
			assertEquals(OfferSync.Result.IGNORED, sync.handle(event(0, 4151, GrandExchangeOfferState.BUYING, 10, 0, 0), "x"));
			assertEquals(OfferSync.Result.PLACED_UPDATED, sync.handle(event(1, 4151, GrandExchangeOfferState.BUYING, 10, 6, 8_700_000), "x"));
			// A fill of 4 after a fill of 6 is ignored, because fills never move back.
			assertEquals(OfferSync.Result.IGNORED, sync.handle(event(1, 4151, GrandExchangeOfferState.BUYING, 10, 4, 5_800_000), "x"));
			assertEquals(6, flip(h, 4151, "bought"));
			// A sell leg lifts bought along with sold.
			assertEquals(OfferSync.Result.PLACED_UPDATED, sync.handle(event(2, 4151, GrandExchangeOfferState.SELLING, 10, 8, 12_000_000), "x"));
			assertEquals(8, flip(h, 4151, "bought"));
			assertEquals(8, flip(h, 4151, "sold"));
		}
	}

	@Test
	public void finishedOfferLogsOncePerSlotAndOnlyAfterTheLogWorked() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.connect();
			OfferSync sync = h.get(OfferSync.class);
			OfferEvent sold = event(3, 385, GrandExchangeOfferState.SOLD, 100, 100, 96_000);
			// A partial sell is ignored. Only the finished SOLD event logs a trade, at 96_000 /
			// 100 = 960 each.
			assertEquals(OfferSync.Result.IGNORED, sync.handle(event(3, 385, GrandExchangeOfferState.SELLING, 100, 50, 48_000), "Shark"));
			assertEquals(OfferSync.Result.TRADE_LOGGED, sync.handle(sold, "Shark"));
			assertEquals(OfferSync.Result.IGNORED, sync.handle(sold, "Shark"));
			assertEquals(1, h.site.trades().size());
			assertEquals(960, h.site.trades().get(0).get("price").getAsInt());
			// slotEmptied forgets slot 3, so the same SOLD event would log again. With the site
			// stopped the log fails, and the slot must stay unmarked.
			sync.slotEmptied(3);
			h.site.stop();
			try
			{
				sync.handle(sold, "Shark");
				fail("the site is down");
			}
			catch (IOException expected)
			{
				assertNull(h.get(OfferSync.LoggedOffers.class).get(3));
			}
		}
	}

	@Test
	public void syncWaitsTenSecondsAfterASuccessAndSkipsAnUnchangedState() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd("login 42").connect();
			h.await(() -> h.site.syncs().size() == 1, "the first sync");
			long first = System.currentTimeMillis();
			h.cmd("offer 0 BUYING 385 900 10");
			Thread.sleep(3000);
			assertEquals(1, h.site.syncs().size());
			h.await(() -> h.site.syncs().size() == 2, "the second sync");
			// The delta of 2 accepts anything from 8 to 12 seconds after the first sync.
			assertEquals(10, (System.currentTimeMillis() - first) / 1000, 2);
			// The 15 s timer finds nothing changed.
			Thread.sleep(12_000);
			assertEquals(2, h.site.syncs().size());
		}
	}

	@Test
	public void failedSyncWaitsAMinuteThenPushesEvenAnUnchangedState() throws Exception
	{
		try (Harness h = new Harness())
		{
			long start = System.currentTimeMillis();
			h.cmd("login 42", "inv 995:1000").connect();
			h.await(() -> h.site.syncs().size() == 1, "the first sync");
			// The 15 s timer pushes the changed bag to an address that fails.
			h.cmd("set siteUrl http://127.0.0.1:1", "inv 995:2000");
			h.awaitText("could not sync");
			// Back to what the site already holds: only the failed status makes it push again.
			h.cmd("set siteUrl " + h.siteUrl(), "inv 995:1000");
			// Until 68 s after start the restored state has not been pushed. The push must then
			// still come, a minute after the failure.
			Thread.sleep(start + 68_000 - System.currentTimeMillis());
			assertEquals(1, h.site.syncs().size());
			h.await(() -> h.site.syncs().size() == 2, "the push a minute after the failure");
		}
	}
}
