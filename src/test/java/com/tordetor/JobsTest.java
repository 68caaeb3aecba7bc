/*
 * End-to-end tests that drive the plugin through Harness. Each test logs in with game commands,
 * connects through the local site's sign-in if it needs to, and then waits for sidebar texts,
 * printed lines, rendered frames or requests the site received. Commands such as inv, bank, offer
 * and tick feed game state. Offer lines give the slot, state, item id, price and quantity, then
 * the quantity done and the gp moved so far. Most checks poll through await, because the panel
 * changes after the command that caused it.
 */
package com.tordetor;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import net.runelite.client.ui.overlay.OverlayManager;
import org.junit.Test;
import standin.Site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One test a job of JOBS.md, through the plugin as the stand-in client runs it. */
public class JobsTest
{
	/**
	 * Account 42 is the id behind the cash-42.json file that shutDown expects.
	 */
	private static final String LOGIN = "login 42";

	@Test
	public void start() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.awaitText("Not connected");
			for (String t : new String[] {"Tordetor", "1.0.0", "Connect", "Open site", "Bank: Off", "Search items"})
			{
				assertTrue(t, h.shows(t));
			}
			// Four overlays are registered at start, before any login or connect.
			assertEquals(4, h.get(OverlayManager.class).getOverlays().size());
			// The four timers; a one-shot sync or load that start-up queued may still wait beside them.
			assertEquals(4, ((ScheduledThreadPoolExecutor) h.get(ScheduledExecutorService.class)).getQueue().stream()
				.filter(t -> ((RunnableScheduledFuture<?>) t).isPeriodic()).count());
		}
	}

	@Test
	public void connect() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN);
			h.click("Connect");
			// substring(9) drops the "[browse] " prefix, which is nine characters long.
			String link = h.awaitPrinted("[browse] " + h.siteUrl() + "/link?port=").substring(9);
			// The callback port is read from the link's port parameter, so the test can reach the
			// LinkServer directly.
			String callback = "http://127.0.0.1:" + link.replaceAll(".*port=(\\d+).*", "$1") + "/callback";
			// A forged state is refused, and that refusal does not spoil the real hand-off that
			// follows.
			assertEquals(403, Harness.browse(callback + "?state=wrong&apiKey=k&refreshToken=r"));
			Harness.browse(link);
			h.awaitText("Connected");
			// session.json exists only after a good hand-off. refusedSignInShowsItsMessage and
			// disconnect check that it is absent.
			assertTrue(Files.exists(h.home.resolve("tordetor/session.json")));
			h.awaitText("Dragon bones");
			h.awaitText("fill 600/1000");
			h.awaitText("Best to sell");
			h.await(() -> !h.site.syncs().isEmpty(), "the first sync");
		}
	}

	@Test
	public void refusedSignInShowsItsMessage() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.click("Connect");
			String link = h.awaitPrinted("[browse] " + h.siteUrl() + "/link?port=").substring(9);
			String state = link.replaceAll(".*state=([0-9a-f]+).*", "$1");
			String port = link.replaceAll(".*port=(\\d+).*", "$1");
			// With the real state and both keys present, a 500 can only come from the listener
			// failing, here on a refresh token the site never issued.
			assertEquals(500, Harness.browse("http://127.0.0.1:" + port + "/callback?state=" + state + "&apiKey=k&refreshToken=never-issued"));
			h.awaitText("Sign-in did not work");
			assertFalse(Files.exists(h.home.resolve("tordetor/session.json")));
		}
	}

	@Test
	public void disconnect() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN).connect().awaitText("Open flips");
			h.awaitText("Dragon bones");
			h.click("Disconnect");
			h.awaitText("Not connected");
			h.awaitText("connect first");
			// Disconnect has to remove the saved session as well as hide the shown flips and
			// items.
			assertFalse(Files.exists(h.home.resolve("tordetor/session.json")));
			assertFalse(h.shows("Open flips"));
			assertFalse(h.shows("Dragon bones"));
		}
	}

	@Test
	public void revokedSignInSignsOutWithItsMessage() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN).connect().awaitText("Open flips");
			h.site.revoke();
			// The offer change gives the plugin a reason to call the site, which then refuses the
			// revoked token. The site's reason is shown in the panel.
			h.cmd("offer 0 BUYING 12695 12000 1000 700 8400000");
			h.awaitText("Tordetor sign-in ended (INVALID_REFRESH_TOKEN); connect again");
			h.awaitText("Not connected");
			assertFalse(Files.exists(h.home.resolve("tordetor/session.json")));
		}
	}

	@Test
	public void openSiteAndItemPage() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.click("Open site");
			h.awaitPrinted("[browse] " + h.siteUrl());
			// Examining item 4152 offers an "Open on site" entry whose link points at item 4151.
			h.cmd(LOGIN, "menu Examine 4152", "click Open on site");
			h.awaitPrinted("[browse] " + h.siteUrl() + "/item/4151");
		}
	}

	@Test
	public void searchItems() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.type("whip");
			h.awaitText("buy 1,450,000 sell 1,520,000");
			assertTrue(h.shows("+39,600 each"));
			// A one-letter query clears the results instead of searching.
			h.type("w");
			h.await(() -> !h.shows("Abyssal whip"), "the results to clear");
			h.type("zzz");
			h.awaitText("No match");
			// With the site stopped, the next search fails and the panel says so.
			h.site.stop();
			h.type("dragon");
			h.awaitText("Search unavailable");
		}
	}

	@Test
	public void itemCard() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "inv 11840:3").connect().awaitText("Dragon bones");
			h.type("boots");
			h.awaitText("+16,000 each");
			h.clickRow("+16,000 each");
			h.awaitText("Open on site");
			// Buy 180,000 and sell 200,000 leave 196,000 after the 4,000 tax, so the margin is
			// 16,000 each. Ten units make 160,000, and 640,000 is 40 units at that margin.
			for (String t : new String[] {"24h", "Buy 180,000", "Sell 200,000", "You keep 196,000", "Tax 4,000", "x10 +160,000",
				"Full limit +640,000", "Cash 7,200,000", "Round fill", "Today", "Volume 200 / 5m", "Market", "Watch out",
				"YOURS", "You have 3"})
			{
				assertTrue(t, h.shows(t));
			}
			h.click("Watch");
			// Watch sends the item to the site, and the test waits until the site's watchlist
			// holds it.
			h.await(() -> h.site.watchlist().contains(11840), "the watch on the site");
			h.click("Close");
			assertFalse(h.shows("You keep"));
		}
	}

	@Test
	public void watchlist() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN).connect().awaitText("Dragon bones");
			// Unwatch on a watched item removes it on the site. Watch on item 385 adds it, and its
			// row appears in the panel.
			h.cmd("menu Examine 4151", "click Unwatch");
			h.await(() -> !h.site.watchlist().contains(4151), "the site to drop the watch");
			h.cmd("menu Examine 385", "click Watch");
			h.await(() -> h.site.watchlist().contains(385), "the site to add the watch");
			h.awaitText("Shark");
		}
	}

	@Test
	public void openFlips() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN).connect().awaitText("Open flips");
			h.awaitText("buy 12,000 -> sell 17,000");
			h.awaitText("fill 600/1000");
		}
	}

	@Test
	public void marginsAndPlan() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN).connect().awaitText("Best to sell");
			h.awaitText("sell 17,000");
			h.awaitText("Dips");
			assertTrue(h.shows("margin 40,408/ea -25%"));
			// The accent arrives with the account data, so the test waits for it instead of
			// checking at once.
			h.await(() -> Accent.color().equals(new Color(0xf59e0b)), "the account's accent");
		}
	}

	@Test
	public void offerTracking() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN).connect().awaitText("fill 600/1000");
			// 700 of 1,000 done at 12,000 each is 8,400,000 gp. The move from 600 to 700 brings
			// the panel line, the fill figure and one notification.
			h.cmd("offer 0 BUYING 12695 12000 1000 700 8400000");
			h.awaitText("Updated your Super combat potion(4) flip");
			h.awaitText("fill 700/1000");
			h.awaitPrinted("[notify] Updated your Super combat potion(4) flip");
			// The same SOLD line is sent twice and must log only one trade.
			h.cmd("offer 1 SOLD 385 960 100 100 96000", "offer 1 SOLD 385 960 100 100 96000");
			h.awaitText("Logged sell: Shark");
			// The sleep gives a duplicate trade time to reach the site before the count.
			Thread.sleep(500);
			assertEquals(1, h.site.trades().stream().filter(t -> t.has("side") && t.get("itemId").getAsInt() == 385).count());
		}
	}

	@Test
	public void syncWithWebsite() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "inv 995:1000").connect();
			// An account with no trades shows "No GE history yet" after its first sync, and that
			// sync must carry netWorth.
			h.await(() -> h.shows("No GE history yet"), "the first sync");
			assertTrue(h.site.syncs().get(0).has("netWorth"));
			h.cmd("offer 0 SOLD 385 960 100 100 96000");
			h.awaitText("Synced 1 trade");
		}
	}

	@Test
	public void cashIsSavedPerAccount() throws Exception
	{
		Path home = Files.createTempDirectory("tordetor");
		try (Harness h = new Harness(home, new Site(0)))
		{
			h.cmd(LOGIN, "inv 995:5000 13204:2", "bank 995:1000 13204:1", "tick");
			h.awaitText("bag 7K | bank 2K");
		}
		// The second start reuses the home folder with a new site and no bank command. "bank 2K"
		// can therefore only come from the cash saved for account 42.
		try (Harness h = new Harness(home, new Site(0)))
		{
			h.cmd(LOGIN, "tick");
			h.awaitText("bank 2K");
		}
	}

	@Test
	public void wealthAndSession() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "inv 995:5000", "worn 4151:1", "bank 995:10000", "tick");
			h.awaitText("1.5M");
			assertTrue(h.shows("bag 5K | bank 10K | items 1.4M | offers 0"));
			// Bag coins go from 5,000 to 105,000, and the session delta shows the gain as +100K.
			h.cmd("inv 995:105000", "tick");
			h.awaitText("+100K");
			// Running offers count what they have bought or sold so far: 50 sharks at 930 plus
			// 45,000 held, and 5 bones at 2,200 plus 11,500 taken in.
			h.cmd("offer 0 BUYING 385 900 100 50 45000", "offer 1 SELLING 536 2300 10 5 11500", "tick");
			// 50 × 930 + 45,000 = 91,500 and 5 × 2,200 + 11,500 = 22,500. Together they make
			// 114,000, shown as 114K.
			h.awaitText("offers 114K");
		}
	}

	@Test
	public void liveOffersAndPriceAlerts() throws Exception
	{
		try (Harness h = new Harness())
		{
			// An offer line without done and spent fields starts at 0 of 2.
			h.cmd(LOGIN).connect().cmd("offer 0 BUYING 11832 13500000 2");
			h.awaitText("Buy 0/2 @ 13.5M");
			h.awaitText("watch");
			h.awaitPrinted("[notify]");
			h.cmd("offer 0 BUYING 11832 13500000 2 1 13500000");
			// The second line changes only the fill. After a second, exactly one notification must
			// have been printed, so the fill did not send another.
			Thread.sleep(1000);
			assertEquals(1, h.printed().stream().filter(l -> l.startsWith("[notify]")).count());
		}
	}

	@Test
	public void recentFills() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "offer 0 BOUGHT 385 900 100 100 90000", "offer 1 SOLD 536 2300 10 10 23000", "tick");
			h.awaitText("Recent fills");
			h.awaitText("sold @ 2,300");
			// Newer fills are listed first, so the SOLD line, which was sent after BOUGHT, sits
			// above it.
			assertTrue(h.texts().indexOf("sold @ 2,300") < h.texts().indexOf("bought @ 900"));
		}
	}

	@Test
	public void bankHits() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "bank 11840:5").connect().awaitText("BANK HITS");
			h.awaitText("have 5 | fill 20/20");
		}
	}

	@Test
	public void bankView() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "bank 4151:1 536:1");
			h.click("Bank: Off");
			h.awaitText("Bank: High value");
			// The chosen mode is saved to settings.properties as bankView=VALUE.
			assertTrue(Files.readString(h.home.resolve("settings.properties")).contains("bankView=VALUE"));
			h.await(() -> h.host.frame().contains("1.4M"), "the high value mark");
			// A red value below 60 at this pixel checks that the last frame is drawn dimmed there.
			Color dimmed = new Color(h.host.lastFrame().getRGB(70, 50), true);
			assertTrue("dimmed: " + dimmed, dimmed.getRed() < 60);
			// The mode cycles Off, High value, To sell and back to Off.
			h.click("Bank: High value");
			h.awaitText("Bank: To sell");
			h.click("Bank: To sell");
			h.awaitText("Bank: Off");
		}
	}

	@Test
	public void itemTags() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "offer 0 BOUGHT 385 900 100 100 90000", "inv 12695:10 385:100").connect();
			h.await(() -> h.host.frame().contains("buy 12,000"), "the flip tag");
			assertTrue(h.host.frame().contains("+1%"));
		}
	}

	@Test
	public void geTip() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "inv 995:120000", "offer 2 BUYING 561 180 1000").connect().cmd("ge");
			// Slot 2 is busy and seven slots are free, eight in all.
			h.await(() -> h.host.frame().contains("Slots | 1 busy | 7 free"), "the GE overview");
			h.cmd("ge 12695");
			h.await(() -> h.host.frame().contains("Mkt buy | 12,000 gp"), "the item tip");
			// 120,000 coins at a market buy of 12,000 gp afford 10.
			assertTrue(h.host.frame().contains("Afford | 10 / 2,000 inv"));
		}
	}

	@Test
	public void geSlotBadges() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN).connect().cmd("offer 0 BUYING 4151 1400000 5", "offer 1 BUYING 12695 12000 100", "ge");
			h.awaitText("Buy 0/5 @ 1.4M");
			h.awaitText("Best to sell");
			// frame() renders a new frame before the pixels of lastFrame() are sampled.
			h.host.frame();
			// Slot 0's badge: reprice (ink); slot 1's: hold (the account's accent).
			assertEquals(new Color(244, 244, 245), new Color(h.host.lastFrame().getRGB(121, 42)));
			assertEquals(new Color(0xf59e0b), new Color(h.host.lastFrame().getRGB(239, 42)));
			// The legend's dark plate under the GE window.
			assertTrue(new Color(h.host.lastFrame().getRGB(20, 316)).getRed() < 20);
		}
	}

	@Test
	public void statusHud() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "inv 995:7000");
			// The status HUD stays off until showStatusHud is set. 7K is the 7,000 coins in the
			// bag.
			assertFalse(h.host.frame().contains("Tordetor"));
			h.cmd("set showStatusHud true");
			assertTrue(h.host.frame().contains("not linked | 7K"));
		}
	}

	@Test
	public void rightClickMenu() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "inv 4151:2").connect().awaitText("Dragon bones");
			h.cmd("menu Examine 4151");
			assertTrue(h.printed().containsAll(java.util.List.of("[menu] Tordetor", "[menu]   Details", "[menu]   Price check",
				"[menu]   Sell value", "[menu]   Unwatch", "[menu]   Open on site")));
			h.cmd("click Sell value");
			h.awaitPrinted("[chat] Tordetor 2 × Abyssal whip: sells for about 2.9M after tax");
			h.cmd("offer 3 BUYING 4151 1400000 5", "menu View offer slot:3", "click What now?");
			h.awaitPrinted("[chat] Tordetor ± Reprice Abyssal whip");
			h.cmd("set menuNeedsShift true", "menu Examine 4151");
			// With menuNeedsShift set, a plain examine prints no Tordetor menu lines, so the last
			// printed line is not a menu line.
			assertFalse(h.printed().get(h.printed().size() - 1).startsWith("[menu]"));
		}
	}

	@Test
	public void geTipRefreshesOnItemChange() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "ge 12695");
			h.await(() -> h.host.frame().contains("Super combat potion(4)"), "the first tip");
			h.cmd("ge 4151");
			h.await(() -> h.host.frame().contains("Abyssal whip"), "the tip for the new item");
		}
	}

	@Test
	public void settingsRevalueAndSync() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd(LOGIN, "inv 995:1000", "bank 995:5000").connect();
			h.await(() -> h.site.syncs().size() == 1, "the first sync");
			// Turning countBank off revalues at once and sends a second sync without bankGp.
			h.cmd("set countBank false");
			h.awaitText("bank left out");
			h.await(() -> h.site.syncs().size() == 2, "a sync for the setting");
			assertFalse(h.site.syncs().get(1).has("bankGp"));
		}
	}

	@Test
	public void anotherAccountSeesNothingOfTheLast() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd("login 1", "inv 995:3000", "bank 995:5000", "offer 0 BOUGHT 385 900 100 100 90000", "tick");
			h.awaitText("bank 5K");
			h.cmd("logout", "login 2", "tick");
			// Account 2 has no saved cash and no fills, so the panel asks for a bank visit and
			// shows nothing of account 1.
			h.awaitText("open bank once");
			assertFalse(h.shows("bank 5K"));
			assertFalse(h.shows("Recent fills"));
		}
	}

	@Test
	public void shutDown() throws Exception
	{
		// Not in try-with-resources, because the test closes the harness itself and then inspects
		// what is left.
		Harness h = new Harness();
		h.cmd(LOGIN, "inv 995:1000");
		h.click("Connect");
		String link = h.awaitPrinted("[browse] " + h.siteUrl() + "/link?port=").substring(9);
		h.close();
		assertNull(h.host.panel());
		assertTrue(h.get(OverlayManager.class).getOverlays().isEmpty());
		assertTrue(((ScheduledThreadPoolExecutor) h.get(ScheduledExecutorService.class)).isTerminated());
		// Shutdown writes the cash file for the logged-in account 42.
		assertTrue(Files.exists(h.home.resolve("tordetor/cash-42.json")));
		String port = link.replaceAll(".*port=(\\d+).*", "$1");
		try
		{
			// A refused connection shows that the LinkServer opened by Connect was stopped at
			// shutdown.
			Harness.browse("http://127.0.0.1:" + port + "/callback");
			throw new AssertionError("the link server still answers");
		}
		catch (java.net.ConnectException expected)
		{
			// stopped
		}
	}
}
