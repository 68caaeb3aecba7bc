/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.game;

import net.runelite.api.ItemComposition;
import net.runelite.client.util.AsyncBufferedImage;
import standin.Items;

/** Item names, GE prices and noted ids from the stand-in item file; icons are blank squares. */
public class ItemManager
{
	/** The tradeable item behind a noted id; other ids as they are. */
	public int canonicalize(int itemId)
	{
		Items.Item item = Items.of(itemId);
		return item == null ? itemId : item.id;
	}

	/** The GE price: midway between the buy and sell prices. */
	public int getItemPrice(int itemId)
	{
		Items.Item item = Items.of(itemId);
		return item == null ? 0 : (int) ((item.buy + item.sell) / 2);
	}

	public ItemComposition getItemComposition(int itemId)
	{
		Items.Item item = Items.of(itemId);
		return new ItemComposition(item == null ? "null" : item.name);
	}

	public AsyncBufferedImage getImage(int itemId)
	{
		return new AsyncBufferedImage(32, 32);
	}
}
