/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui;

import java.awt.Font;

/** The game's fonts; the stand-in uses plain sans-serif ones. */
public final class FontManager
{
	private static final Font BOLD = new Font(Font.SANS_SERIF, Font.BOLD, 12);
	private static final Font SMALL = new Font(Font.SANS_SERIF, Font.PLAIN, 11);

	private FontManager() {}

	public static Font getRunescapeBoldFont()
	{
		return BOLD;
	}

	public static Font getRunescapeSmallFont()
	{
		return SMALL;
	}
}
