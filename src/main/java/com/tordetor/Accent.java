/*
 * Keeps one accent colour for the whole process. set swaps in a fresh Color with a single volatile
 * write, so a reader on another thread sees either the old colour or the new one, never a
 * half-built value.
 */
package com.tordetor;

import java.awt.Color;

/** The account's accent colour, read by the panel and the overlays from any thread. */
final class Accent
{
	/** The chat tag's green, used until the account names its own accent. */
	static final Color DEFAULT = new Color(0x22c55e);

	private static volatile Color current = DEFAULT;

	private Accent() {}

	static Color color()
	{
		return current;
	}

	/** Takes a #RRGGBB accent from the account; null or anything unreadable gives the default. */
	static void set(String hex)
	{
		Color next = DEFAULT;
		// The pattern takes exactly six hex digits after '#'. That rules out short forms such as
		// "#abc", so parseInt never throws here.
		if (hex != null && hex.matches("#[0-9a-fA-F]{6}"))
		{
			next = new Color(Integer.parseInt(hex.substring(1), 16));
		}
		current = next;
	}
}
