/*
 * Declares the plugin's settings as a RuneLite config interface. Each default method is one
 * setting, and its body gives the value used until the user changes it. RuneLite supplies an
 * implementation that returns the stored value instead. Every item is stored under the group name
 * plus its keyName, and position orders the items in the settings panel. Readers call these
 * methods on each use, as TordeTorOverlay.render does with showStatusHud and showCash, so a change
 * in the panel takes effect on the next read.
 */
package com.tordetor;

import net.runelite.client.config.Config;
import net.runelite.client.config.ConfigGroup;
import net.runelite.client.config.ConfigItem;
import net.runelite.client.config.Range;
import net.runelite.client.config.Units;

/**
 * Takes its name from GROUP, so the annotation and any reader of that constant share one string.
 * Changing it moves every setting to a fresh group, and users' saved values no longer load.
 */
@ConfigGroup(TordeTorConfig.GROUP)
public interface TordeTorConfig extends Config
{
	/**
	 * Interface fields are implicitly public, static and final, which makes this a compile-time
	 * constant that the annotation above is allowed to use.
	 */
	String GROUP = "tordetor";

	/** Default Tordetor address. */
	String DEFAULT_SITE_URL = "https://tordetor.example";

	/**
	 * keyName is the storage key, while name and description are display text. Editing the last
	 * two is harmless, but changing a keyName sends each user's stored choice back to the default.
	 */
	@ConfigItem(
			keyName = "syncPlaced",
			name = "Update placed flips",
			description = "When a Grand Exchange offer matches a flip you placed in Tordetor, update how many have bought and sold",
			position = 1
	)
	default boolean syncPlaced()
	{
		return true;
	}

	@ConfigItem(
			keyName = "logTrades",
			name = "Log other trades",
			description = "Log finished Grand Exchange buys and sells that are not one of your placed flips to your Tordetor trade log",
			position = 2
	)
	default boolean logTrades()
	{
		return true;
	}

	/**
	 * Its description makes wealth upload depend on sendWealth as well, so any change to what
	 * syncs should keep these two settings consistent with each other.
	 */
	@ConfigItem(
			keyName = "syncHistory",
			name = "Sync with the website",
			description = "Upload Grand Exchange history and live slots to the Tordetor website. Gold and net worth go only if Send wealth to the website is also on",
			position = 3
	)
	default boolean syncHistory()
	{
		return true;
	}

	/**
	 * Off by default, so TordeTorOverlay.render draws nothing until the user turns it on.
	 */
	@ConfigItem(
			keyName = "showStatusHud",
			name = "Tiny status HUD",
			description = "Optional 2-line on-screen chip. Margins, flips, and cash stay in the sidebar; GE tips still show when you open an item",
			position = 4
	)
	default boolean showStatusHud()
	{
		return false;
	}

	@ConfigItem(
			keyName = "showGeTips",
			name = "GE offer tips",
			description = "When the Grand Exchange is open on an item, show recommended buy/sell vs market averages",
			position = 5
	)
	default boolean showGeTips()
	{
		return true;
	}

	@ConfigItem(
			keyName = "showSlotProfit",
			name = "Profit on GE slots",
			description = "On each Grand Exchange slot, show the profit after tax: for a buy if it sold at today's price, for a sell against what you paid. The total sits under the Grand Exchange window",
			position = 5
	)
	default boolean showSlotProfit()
	{
		return true;
	}

	@ConfigItem(
			keyName = "showItemHighlights",
			name = "Tag my items",
			description = "On items in your open flips, show the price to buy or sell at. On items you bought on the Grand Exchange and still hold, show how much the sell is up or down on what you paid",
			position = 6
	)
	default boolean showItemHighlights()
	{
		return true;
	}

	@ConfigItem(
			keyName = "openItemOnSite",
			name = "Right-click menu",
			description = "Add a Tordetor option when you right-click an item in your bag, bank or GE: details, price check, sell value, watch",
			position = 7
	)
	default boolean openItemOnSite()
	{
		return true;
	}

	/**
	 * According to both descriptions, this only narrows when the option from openItemOnSite
	 * appears. It defaults to false, so the option shows without Shift.
	 */
	@ConfigItem(
			keyName = "menuNeedsShift",
			name = "Only with Shift held",
			description = "Show the Tordetor right-click option only while you hold Shift",
			position = 7
	)
	default boolean menuNeedsShift()
	{
		return false;
	}

	@ConfigItem(
			keyName = "scanBankItems",
			name = "Scan bank for board hits",
			description = "When you open the bank, match holdings against the margins and show BANK HITS in the sidebar",
			position = 8
	)
	default boolean scanBankItems()
	{
		return true;
	}

	@ConfigItem(
			keyName = "showFatAndDips",
			name = "Margins",
			description = "Show after-tax margins and items sitting below their usual price",
			position = 9
	)
	default boolean showFatAndDips()
	{
		return true;
	}

	/**
	 * The default method's return type fixes the setting's type. RuneLite stores an enum by its
	 * constant name, so renaming a FatStyle constant drops saved choices back to ALL.
	 */
	@ConfigItem(
			keyName = "fatStyle",
			name = "Board",
			description = "ALL = every row. BUSY = high volume. PRICEY = high ticket with thinner volume",
			position = 10
	)
	default FatStyle fatStyle()
	{
		return FatStyle.ALL;
	}

	/**
	 * The three hide filters sit at positions 101 to 103, and the panel sorts by position in
	 * ascending order, so they appear after every item with a lower number.
	 */
	@ConfigItem(
			keyName = "hideCheap",
			name = "Hide cheap items",
			description = "Hide gaps and dips cheaper than 10,000 gp each",
			position = 101
	)
	default boolean hideCheap()
	{
		return true;
	}

	@ConfigItem(
			keyName = "hideSlow",
			name = "Hide slow items",
			description = "Hide gaps under 20 clears an hour, and dips under 2,000 traded a day",
			position = 102
	)
	default boolean hideSlow()
	{
		return true;
	}

	@ConfigItem(
			keyName = "bestOnly",
			name = "Best only",
			description = "Only items that are not cheap, not slow, and at least 5m full-limit profit",
			position = 103
	)
	default boolean bestOnly()
	{
		return true;
	}

	@Range(min = 0, max = 100000000)
	@Units("gp")
	@ConfigItem(
			keyName = "minDreamProfitGp",
			name = "Min full-limit profit",
			description = "Hide rows whose full-limit profit is below this",
			position = 11
	)
	default int minDreamProfitGp()
	{
		return 1_000_000;
	}

	/**
	 * As above, the panel keeps this value between 0 and 1,000,000 gp per item.
	 */
	@Range(min = 0, max = 1000000)
	@Units("gp")
	@ConfigItem(
			keyName = "minMarginPerUnit",
			name = "Min margin / item",
			description = "Hide rows whose after-tax margin per item is below this",
			position = 12
	)
	default int minMarginPerUnit()
	{
		return 50;
	}

	@ConfigItem(
			keyName = "hideAlchDips",
			name = "Hide alch dips",
			description = "Hide dips that are only sitting on high-alch floor (if you are not alching)",
			position = 13
	)
	default boolean hideAlchDips()
	{
		return false;
	}

	/**
	 * TordeTorOverlay.render also reads this to switch the HUD's right cell between known cash and
	 * a drag hint.
	 */
	@ConfigItem(
			keyName = "showCash",
			name = "Show cash",
			description = "Show inventory gold and last-known bank gold in the sidebar (and tiny HUD if enabled). Bank is remembered across restarts",
			position = 14
	)
	default boolean showCash()
	{
		return true;
	}

	@ConfigItem(
			keyName = "showNetWorth",
			name = "Track wealth",
			description = "Add up gold, the bag, worn gear, the bank and open offers at Grand Exchange prices, and show what you gained this session. Turn off to stop tracking wealth at all",
			position = 15
	)
	default boolean showNetWorth()
	{
		return true;
	}

	/**
	 * Mirrors the countBank argument of SessionDelta.ready, where false makes readiness need only
	 * the inventory and not the bank.
	 */
	@ConfigItem(
			keyName = "countBank",
			name = "Count the bank",
			description = "Include bank gold and bank items in wealth and in anything sent to the website. Bank view and bank hits still read the bank on this computer if they are on",
			position = 15
	)
	default boolean countBank()
	{
		return true;
	}

	@ConfigItem(
			keyName = "sendWealth",
			name = "Send wealth to the website",
			description = "Send gold and net worth with each sync. Turn off to keep wealth on this computer; trades and live slots still sync",
			position = 15
	)
	default boolean sendWealth()
	{
		return true;
	}

	@ConfigItem(
			keyName = "showGeHistory",
			name = "Show GE history",
			description = "Show recent completed Grand Exchange fills in the sidebar panel",
			position = 16
	)
	default boolean showGeHistory()
	{
		return true;
	}

	@ConfigItem(
			keyName = "desktopNotify",
			name = "Desktop notifications",
			description = "Master switch for tray notices. The switches below choose which events still speak",
			position = 17
	)
	default boolean desktopNotify()
	{
		return true;
	}

	@ConfigItem(
			keyName = "notifyFlipUpdates",
			name = "Notify when a flip updates",
			description = "Tray notice when a Grand Exchange offer matches a flip you saved on the site",
			position = 18
	)
	default boolean notifyFlipUpdates()
	{
		return true;
	}

	@ConfigItem(
			keyName = "notifyLoggedTrades",
			name = "Notify when a fill is logged",
			description = "Tray notice when a completed buy or sell is written to the journal",
			position = 19
	)
	default boolean notifyLoggedTrades()
	{
		return true;
	}

	@ConfigItem(
			keyName = "offerEta",
			name = "Offer fill ETA",
			description = "Time left on open offers (desk pace, queue position, round-fill odds) on live cards and GE tip",
			position = 20
	)
	default boolean offerEta()
	{
		return true;
	}

	@ConfigItem(
			keyName = "offerPriceAlerts",
			name = "Offer price alerts",
			description = "Desktop notice when the market moves against an open Grand Exchange offer. The next settings set how far, and which cases",
			position = 21
	)
	default boolean offerPriceAlerts()
	{
		return true;
	}

	/**
	 * The minimum of 1 keeps the threshold above zero, and because it is an int it moves in whole
	 * percents only.
	 */
	@Range(min = 1, max = 25)
	@Units("%")
	@ConfigItem(
			keyName = "offerAlertPercent",
			name = "Offer alert at",
			description = "How far the live price must move against your offer before a notice. 2 means two percent",
			position = 22
	)
	default int offerAlertPercent()
	{
		return 2;
	}

	@Range(min = 0, max = 1000000)
	@ConfigItem(
			keyName = "offerMarginFloor",
			name = "Margin floor (gp)",
			description = "On a sell, notice when the after-tax profit per item falls under this",
			position = 23
	)
	default int offerMarginFloor()
	{
		return 50;
	}

	@ConfigItem(
			keyName = "alertBuyRaise",
			name = "Buy price rose",
			description = "Notice when the market buy climbs above your bid",
			position = 24
	)
	default boolean alertBuyRaise()
	{
		return true;
	}

	@ConfigItem(
			keyName = "alertSellLower",
			name = "Sell price fell",
			description = "Notice when the market sell drops under your ask",
			position = 25
	)
	default boolean alertSellLower()
	{
		return true;
	}

	@ConfigItem(
			keyName = "alertMarginCrush",
			name = "Profit crushed",
			description = "Notice when a sell no longer clears the margin floor",
			position = 26
	)
	default boolean alertMarginCrush()
	{
		return true;
	}

	/**
	 * Returning the constant keeps the default in one place. RuneLite falls back to this method
	 * only when no value is stored, so users who saved their own address keep it.
	 */
	@ConfigItem(
			keyName = "siteUrl",
			name = "Tordetor address",
			description = "Where Tordetor lives. Only change this to test against a local copy, e.g. http://localhost:3002",
			position = 27
	)
	default String siteUrl()
	{
		return DEFAULT_SITE_URL;
	}

	/**
	 * The description is joined with +, which still yields the compile-time constant an annotation
	 * requires.
	 */
	@ConfigItem(
			keyName = "bankView",
			name = "Bank view",
			description = "High value marks stacks worth at least the amount below and dims the rest. "
					+ "To sell marks items you bought on the Grand Exchange and still hold: "
					+ "green sells for more than you paid, red for less",
			position = 30
	)
	default BankView.Mode bankView()
	{
		// Defaults to OFF, so no bank marking happens until the user picks a mode.
		return BankView.Mode.OFF;
	}

	@ConfigItem(
			keyName = "bankValueMin",
			name = "High value from (gp)",
			description = "The smallest stack value the High value bank view marks",
			position = 31
	)
	default int bankValueMin()
	{
		return 1_000_000;
	}

}
