/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import net.runelite.api.widgets.WidgetItem;

/** An overlay the host calls once per item drawn in the interfaces it shows on. */
public abstract class WidgetItemOverlay extends Overlay
{
	/** The inventory's and the bank's interface groups. */
	public static final int INVENTORY = 149;
	public static final int BANK = 12;

	@Getter
	private final Set<Integer> interfaces = ConcurrentHashMap.newKeySet();

	protected void showOnInventory()
	{
		interfaces.add(INVENTORY);
	}

	protected void showOnBank()
	{
		interfaces.add(BANK);
	}

	protected void showOnInterfaces(int... groups)
	{
		for (int g : groups)
		{
			interfaces.add(g);
		}
	}

	public abstract void renderItemOverlay(Graphics2D graphics, int itemId, WidgetItem widgetItem);

	@Override
	public Dimension render(Graphics2D graphics)
	{
		return null;
	}
}
