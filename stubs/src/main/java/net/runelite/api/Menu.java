/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

/** A list of right-click entries. */
public class Menu
{
	@Getter
	private final List<MenuEntry> entries = new CopyOnWriteArrayList<>();

	/**
	 * Ignores index and always appends, whereas RuneLite's menu inserts the entry at that index.
	 */
	public MenuEntry createMenuEntry(int index)
	{
		MenuEntry entry = new MenuEntry();
		entries.add(entry);
		return entry;
	}
}
