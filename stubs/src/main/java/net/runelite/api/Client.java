/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import net.runelite.api.widgets.Widget;

/** The stand-in game's state as the plugin reads it; the host's commands change it. */
public class Client
{
	@Getter
	@Setter
	private volatile GameState gameState = GameState.LOGIN_SCREEN;
	@Getter
	@Setter
	private volatile long accountHash = -1L;
	/**
	 * Always 503 here, while RuneLite's getCanvasHeight follows the game canvas as the window
	 * resizes.
	 */
	@Getter
	private final int canvasHeight = 503;
	@Getter
	private final GrandExchangeOffer[] grandExchangeOffers = new GrandExchangeOffer[8];
	@Getter
	private volatile Menu menu = new Menu();
	private final Map<InventoryID, ItemContainer> containers = new ConcurrentHashMap<>();
	private final Map<Integer, Widget> widgets = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> varbits = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> varps = new ConcurrentHashMap<>();
	private final Set<Integer> keys = ConcurrentHashMap.newKeySet();

	public Client()
	{
		clearOffers();
	}

	public void clearOffers()
	{
		for (int i = 0; i < grandExchangeOffers.length; i++)
		{
			grandExchangeOffers[i] = new GrandExchangeOffer(0, GrandExchangeOfferState.EMPTY, 0, 0, 0, 0);
		}
	}

	public ItemContainer getItemContainer(InventoryID id)
	{
		return containers.get(id);
	}

	public void setItemContainer(InventoryID id, ItemContainer container)
	{
		if (container == null)
		{
			containers.remove(id);
		}
		else
		{
			containers.put(id, container);
		}
	}

	public Widget getWidget(int id)
	{
		return widgets.get(id);
	}

	public Widget getWidget(int group, int child)
	{
		return widgets.get(group << 16 | child);
	}

	public void addWidget(Widget widget)
	{
		widgets.put(widget.getId(), widget);
	}

	public int getVarbitValue(int varbit)
	{
		return varbits.getOrDefault(varbit, 0);
	}

	public void setVarbit(int varbit, int value)
	{
		varbits.put(varbit, value);
	}

	public int getVarpValue(int varp)
	{
		return varps.getOrDefault(varp, 0);
	}

	public void setVarp(int varp, int value)
	{
		varps.put(varp, value);
	}

	public boolean isKeyPressed(int key)
	{
		return keys.contains(key);
	}

	public void setKeyPressed(int key, boolean pressed)
	{
		if (pressed)
		{
			keys.add(key);
		}
		else
		{
			keys.remove(key);
		}
	}

	/** A new right-click menu, as the game opens one. */
	public void newMenu()
	{
		menu = new Menu();
	}

	public MenuEntry createMenuEntry(int index)
	{
		return menu.createMenuEntry(index);
	}
}
