/*
 * End-to-end tests, run through Harness, for how settings and site data meet in the panel's margin
 * sections. The third test checks that a blank site address falls back to the built-in default,
 * both in the static helpers and through a running plugin.
 */
package com.tordetor;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The joins the first commit lacked, through the plugin and panel as the host joins them. */
public class JoinsTest
{
	@Test
	public void bankHitsAndDipsShowUnderTheirLabels() throws Exception
	{
		try (Harness h = new Harness())
		{
			h.cmd("login 42", "bank 11840:5").connect().awaitText("BANK HITS");
			h.awaitText("Dips");
			assertTrue(h.shows("have 5 | fill 20/20"));
			assertTrue(h.shows("margin 40,408/ea -25% | bank 5"));
			// Turning showFatAndDips off must hide both the Dips and the Best to sell sections.
			h.cmd("set showFatAndDips false", "tick");
			h.await(() -> !h.shows("Dips") && !h.shows("Best to sell"), "the margins to hide");
		}
	}

	@Test
	public void marginSettingsCutBestToSell() throws Exception
	{
		try (Harness h = new Harness())
		{
			// Each "Best to sell" row's total starts with its margin: whip +39,600 gp, boots
			// +16,000 gp, Super combat +4,660 gp, Bandos +308,000 gp.
			h.cmd("login 42").connect().awaitText("+4,660 gp");
			// With the default settings the whip's +39,600 row is filtered out.
			assertFalse(h.shows("+39,600 gp"));
			// Clearing bestOnly and hideSlow brings in the whip and the boots. Under
			// minDreamProfitGp 350,000 the Bandos row stays hidden.
			h.cmd("set bestOnly false", "set hideSlow false", "set minDreamProfitGp 350000", "tick");
			h.awaitText("+39,600 gp");
			assertTrue(h.shows("+16,000 gp"));
			assertFalse(h.shows("+308,000 gp"));
			h.cmd("set minMarginPerUnit 20000", "tick");
			// A 20,000 per-unit floor hides the boots at 16,000 and Super combat at 4,660, but not
			// the whip at 39,600.
			h.await(() -> !h.shows("+16,000 gp") && !h.shows("+4,660 gp"), "the margin floor");
			h.cmd("set minMarginPerUnit 0", "set fatStyle PRICEY", "tick");
			h.await(() -> !h.shows("+16,000 gp") && !h.shows("+4,660 gp"), "Board PRICEY to cut the busy spreads");
			assertTrue(h.shows("+39,600 gp"));
			h.cmd("set fatStyle BUSY", "tick");
			h.await(() -> h.shows("+16,000 gp") && !h.shows("+39,600 gp"), "Board BUSY to cut the quiet spread");
		}
	}

	@Test
	public void blankAddressUsesTheOneDefault() throws Exception
	{
		// A blank or whitespace address falls back to DEFAULT_SITE_URL, for the API base and for
		// item links alike.
		assertEquals(TordeTorConfig.DEFAULT_SITE_URL + "/api", TordeTorApi.apiBase(" ").toString());
		assertEquals(TordeTorConfig.DEFAULT_SITE_URL + "/item/4151", SiteLinks.itemUrl("", 4151));
		try (Harness h = new Harness())
		{
			// "set siteUrl" with no value clears the setting.
			h.cmd("set siteUrl", "login 42", "menu Examine 4152", "click Open on site");
			h.awaitPrinted("[browse] " + TordeTorConfig.DEFAULT_SITE_URL + "/item/4151");
		}
	}
}
