/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class ItemContainer
{
	@Getter
	private final Item[] items;

	/** The quantity of one item id across the container. */
	public int count(int itemId)
	{
		int n = 0;
		for (Item item : items)
		{
			n += item.getId() == itemId ? item.getQuantity() : 0;
		}
		return n;
	}
}
