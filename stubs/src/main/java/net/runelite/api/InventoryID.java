/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api;

public enum InventoryID
{
	INVENTORY(93), EQUIPMENT(94), BANK(95);

	private final int id;

	InventoryID(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
