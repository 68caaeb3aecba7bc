/*
 * Stateless formatters for gold amounts and names. gpCompact puts a minus sign in front of
 * whatever BankView.compact gives for the short form.
 */
package com.tordetor;

/** Gold amounts and item names as the panel, the overlays and the chat lines print them. */
final class PriceFormat
{
	private PriceFormat() {}

	/** The plain grouped figure, "1,200". Callers add the unit and sign they need. */
	static String gp(long gp)
	{
		// Without a locale, %,d groups digits with the default locale's separator. The comma in
		// "1,200" therefore depends on the locale.
		return String.format("%,d", gp);
	}

	/** The exact figure with its unit, "1,005 gp", for the GE tip rows. */
	static String gpExact(long gp)
	{
		return gp(gp) + " gp";
	}

	/** The short form of {@link BankView#compact} with the minus sign kept: "-72K", "1.2M". */
	static String gpCompact(long gp)
	{
		return (gp < 0 ? "-" : "") + BankView.compact(gp);
	}

	/** Cuts a name to at most max characters, ending in "..."; null reads as "". */
	static String abbreviate(String text, int max)
	{
		String s = text == null ? "" : text;
		if (s.length() <= max)
		{
			return s;
		}
		// With max 15, "Super combat potion(4)" keeps 12 characters plus "...", 15 in all. A max
		// of 3 or less cuts without dots, and a negative max gives "".
		return max <= 3 ? s.substring(0, Math.max(0, max)) : s.substring(0, max - 3) + "...";
	}
}
