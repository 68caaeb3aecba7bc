/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.util;

import net.runelite.client.RuneLite;

/** Opening a link: the stand-in prints it, for a browser or curl to follow. */
public final class LinkBrowser
{
	private LinkBrowser() {}

	public static void browse(String url)
	{
		// Null or empty links are printed too; RuneLite's browse skips them.
		RuneLite.print("[browse] " + url);
	}
}
