/*
 * Unit tests for the pure rules behind the jobs: offer tracking, cost basis, alerts, pacing, bank
 * marks, journal cut-over, net worth, deposits and the per-account cash store. The last test goes
 * through Harness instead. Trades are built from JSON, so each case states its numbers directly.
 */
package com.tordetor;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, related cases grouped. */
public class RulesTest
{
	private static GeTrade trade(boolean buy, int item, int qty, long price, long time) throws Exception
	{
		// The JSON keys b, i, q, p and t take the buy flag, item, quantity, price and time, in the
		// order of the parameters.
		return new Gson().fromJson("{\"b\":" + buy + ",\"i\":" + item + ",\"q\":" + qty + ",\"p\":" + price + ",\"t\":" + time + "}", GeTrade.class);
	}

	@Test
	public void offerTrackerDropsRepeatsAndForgetsEmptiedSlots()
	{
		OfferTracker tracker = new OfferTracker();
		GrandExchangeOffer buying = new GrandExchangeOffer(385, GrandExchangeOfferState.BUYING, 900, 100, 10, 9000);
		// A repeat of the same offer in a slot gives null. Another slot or a changed fill counts
		// as new. EMPTY gives null and clears the slot, so the same offer afterwards is reported
		// again.
		assertNotNull(tracker.track(0, buying, 1));
		assertNull(tracker.track(0, buying, 2));
		assertNotNull(tracker.track(1, buying, 2));
		assertNotNull(tracker.track(0, new GrandExchangeOffer(385, GrandExchangeOfferState.BUYING, 900, 100, 20, 18000), 3));
		assertNull(tracker.track(0, new GrandExchangeOffer(0, GrandExchangeOfferState.EMPTY, 0, 0, 0, 0), 4));
		assertNotNull(tracker.track(0, new GrandExchangeOffer(385, GrandExchangeOfferState.BUYING, 900, 100, 20, 18000), 5));
	}

	@Test
	public void costBasisMatchesSellsAgainstTheOldestBuys() throws Exception
	{
		List<GeTrade> trades = List.of(trade(true, 385, 10, 100, 1), trade(true, 385, 5, 120, 2),
			trade(false, 385, 12, 150, 3), trade(true, 536, 1, 999, 4));
		// The oldest buys go first. The 12 sold use all 10 at 100 and 2 of the 5 at 120, which
		// leaves 3 open at 120. Item 536 is ignored.
		CostBasis.Open open = CostBasis.openBuys(trades, 385);
		assertEquals(3, open.qty);
		assertEquals(120, open.each);
		// Selling 5 against 2 bought leaves nothing open, so the result is null.
		assertNull(CostBasis.openBuys(List.of(trade(true, 385, 2, 100, 1), trade(false, 385, 5, 150, 2)), 385));
	}

	@Test
	public void offerAlertClassifiesAdverseMoves()
	{
		// 2% of 1,000 is 20: a market buy of 1,020 is a raise, 1,019 is not.
		assertEquals(OfferAlert.Kind.BUY_RAISE, OfferAlert.classify(true, 1000, 1020, 1100, 1078, 0, 2, 50));
		assertEquals(OfferAlert.Kind.NONE, OfferAlert.classify(true, 1000, 1019, 1100, 1078, 0, 2, 50));
		assertEquals(OfferAlert.Kind.SELL_LOWER, OfferAlert.classify(false, 1000, 900, 980, 960, 900, 2, 50));
		assertEquals(OfferAlert.Kind.MARGIN_CRUSH, OfferAlert.classify(false, 1000, 900, 990, 1040, 1000, 2, 50));
		assertEquals(OfferAlert.Kind.NONE, OfferAlert.classify(false, 0, 900, 990, 1040, 1000, 2, 50));
		assertEquals("Shark: market buy rose — raise bid or cancel", OfferAlert.message(OfferAlert.Kind.BUY_RAISE, "Shark"));
	}

	@Test
	public void offerEtaPacesByVolumeLimitAndQueue()
	{
		OfferEta.Input in = new OfferEta.Input();
		in.remaining = 50;
		in.volume5m = 100;
		in.limit = 100;
		// min(100 / 4, 0.1 x 100 x 12) = 25 an hour: 50 units take two hours.
		assertEquals(120, OfferEta.etaMinutes(in));
		assertEquals("~2h", OfferEta.format(in));
		// A bid at the market sell fills at once: full pace, not "slow".
		in.buy = true;
		in.offerPrice = 1000;
		in.marketBuy = 950;
		in.marketSell = 1000;
		assertEquals(120, OfferEta.etaMinutes(in));
		in.volume5m = 0;
		assertEquals("slow", OfferEta.format(in));
		in.remaining = 0;
		assertEquals("done", OfferEta.format(in));
		// An adverse alert turns the pace label into "not filling", unless the offer is done.
		assertEquals("not filling", OfferEta.paceLabel(OfferAlert.Kind.BUY_RAISE, "~2h"));
		assertEquals("", OfferEta.paceLabel(OfferAlert.Kind.BUY_RAISE, "done"));
	}

	@Test
	public void bankViewMarksValueAndProfit()
	{
		// 6 × 12,000 = 72,000 passes the 50,000 mark and is labelled 72K. 1 × 500 does not pass
		// it.
		Map<Integer, BankView.Mark> value = BankView.valueMarks(Map.of(1, 6, 2, 1), id -> id == 1 ? 12_000 : 500, 50_000);
		assertEquals("72K", value.get(1).label);
		assertFalse(value.containsKey(2));
		Map<Integer, BankView.Mark> profit = BankView.profitMarks(Set.of(1, 2), id -> 1000, id -> id == 1 ? 800 : 990);
		// Item 1, bought at 800 against 1,000, is marked +23% with tone 1. Item 2 at 990 gets tone
		// -1.
		assertEquals("+23%", profit.get(1).label);
		assertEquals(1, profit.get(1).tone);
		assertEquals(-1, profit.get(2).tone);
		// Per these values, tax on 300,000,000 takes 5,000,000, and 49 gp pays none.
		assertEquals(295_000_000, BankView.afterTax(300_000_000));
		assertEquals(49, BankView.afterTax(49));
		assertEquals(BankView.Mode.OFF, BankView.Mode.SELL.next());
	}

	@Test
	public void journalCutoverKeepsTradesAfterTheStart() throws Exception
	{
		List<GeTrade> trades = List.of(trade(true, 1, 1, 1, 5), trade(true, 2, 1, 1, 10), trade(true, 3, 1, 1, 20));
		// With a start of 10, a third argument of 8 keeps the trades at 10 and 20, while 1 keeps
		// only the trade at 20. With no start, all three trades are kept.
		assertEquals(2, JournalCutover.after(trades, 10L, 8).size());
		assertEquals(3, JournalCutover.after(trades, 10L, 1).get(0).getItemId());
		assertEquals(3, JournalCutover.after(trades, null, 8).size());
		// journalReset is true for a missing or older stored start. It is false when the two are
		// equal or when there is no new start.
		assertTrue(JournalCutover.journalReset(null, 5L));
		assertTrue(JournalCutover.journalReset(4L, 5L));
		assertFalse(JournalCutover.journalReset(5L, 5L));
		assertFalse(JournalCutover.journalReset(5L, null));
	}

	@Test
	public void sessionAndNetWorthCountTheBankOnlyWhenCountedAndSeen()
	{
		assertFalse(SessionDelta.ready(true, false, true));
		assertTrue(SessionDelta.ready(true, false, false));
		assertEquals(-100_000, SessionDelta.delta(true, 1_000_000L, 900_000));
		assertEquals(0, SessionDelta.delta(false, 1_000_000L, 900_000));
		// The bank's 5,000 counts only when both flags are true: 1,000 + 100 otherwise, 6,100 with
		// the bank.
		assertEquals(1100, new NetWorth(1000, 0, 100, 0, 5000, 0, true, false, 0, false).totalGp);
		assertEquals(1100, new NetWorth(1000, 0, 100, 0, 5000, 0, false, true, 0, false).totalGp);
		assertEquals(6100, new NetWorth(1000, 0, 100, 0, 5000, 0, true, true, 0, false).totalGp);
		assertEquals(Long.MAX_VALUE >> 2, new NetWorth(Long.MAX_VALUE, 0, Long.MAX_VALUE, 0, 0, 0, false, true, 0, false).totalGp);
	}

	@Test
	public void depositToBankCountsWhatLeftAndWhatTheBankStillMisses()
	{
		// Item 1 fell from 5 to 2, so 3 left. Unchanged items and new ones are left out.
		assertEquals(Map.of(1, 3), DepositToBank.removed(Map.of(1, 5, 2, 2), Map.of(1, 2, 2, 2, 3, 9)));
		// 1,000 plus the 500 deposited is 1,500. A bank at 1,500 misses 0, a bank at 1,200 misses
		// 300, and -1 counts as unseen, so all 500 are missing.
		assertEquals(0, DepositToBank.stillMissing(1000, 1500, 500));
		assertEquals(300, DepositToBank.stillMissing(1000, 1200, 500));
		assertEquals(500, DepositToBank.stillMissing(1000, -1, 500));
	}

	@Test
	public void cashStoreKeepsEachAccountAndMovesTheBareFileOnce() throws Exception
	{
		Path dir = Files.createTempDirectory("cash");
		PluginFiles files = new PluginFiles();
		files.use(dir);
		CashStore store = new CashStore(files, new Gson());
		// A save before any account writes the bare cash.json. The first useAccount moves it to
		// cash-7.json, and a new account 8 then loads null.
		store.save(100, 200, true);
		store.useAccount(7);
		CashStore.Snapshot moved = store.load();
		assertEquals(200, moved.getBankGp());
		assertTrue(Files.exists(dir.resolve("cash-7.json")));
		assertFalse(Files.exists(dir.resolve("cash.json")));
		store.useAccount(8);
		assertNull(store.load());
		store.save(5, 6, true);
		store.useAccount(7);
		assertEquals(100, store.load().getInventoryGp());
		// An unreadable file loads as null rather than throwing.
		Files.writeString(dir.resolve("cash-9.json"), "{garbage");
		store.useAccount(9);
		assertNull(store.load());
	}

	@Test
	public void depositBoxMovesCoinsToTheBank() throws Exception
	{
		try (Harness h = new Harness())
		{
			// The deposit box moves the inventory coins, so 1,000 + 5,000 gives bank 6K. Item 385
			// falls from 10 to 4, so 6 go to the bank holdings.
			h.cmd("login 42", "bank 995:1000", "close", "inv 995:5000 385:10", "depositbox", "inv 385:4", "tick");
			h.awaitText("bank 6K");
			assertEquals(6, h.get(BankHoldings.class).qty(385));
		}
	}
}
