package com.tordetor;

import net.runelite.api.Client;
import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;
import net.runelite.api.widgets.Widget;

/** Reads the Grand Exchange offer screen: which slot is selected and which
 *  item the open offer is for. */
final class GeView
{
	private GeView() {}

	/** True while one of the Grand Exchange offer widgets (group 465,
	 *  children 26 and 15) is showing. */
	static boolean offerScreenOpen(Client client)
	{
		// Each id packs group and child as (group << 16) | child: 30474266 is (465 << 16) | 26 and
		// 30474255 is (465 << 16) | 15.
		return shown(client.getWidget(30474266))
			|| shown(client.getWidget(30474255))
			|| shown(client.getWidget(30474266));
	}

	private static boolean shown(Widget widget)
	{
		return widget != null && !widget.isHidden();
	}

	/** The selected offer slot (0..7), or -1 when none is selected. The
	 *  varbit counts from one. */
	static int selectedSlot(Client client)
	{
		// Varbit 1 gives slot 0 and 8 gives slot 7; 0 or anything above 8 gives -1.
		int picker = client.getVarbitValue(4439) - 1;
		return picker >= 0 && picker <= 7 ? picker : -1;
	}

	/** The item the open offer screen is about, else 0. Read first from the
	 *  offer widgets, then from the selected slot's offer, then from the
	 *  current offer item varp. */
	static int tipItemId(Client client)
	{
		// With the screen closed the slot and varp fallbacks are never consulted, so a value left
		// over there is not returned.
		if (!offerScreenOpen(client))
		{
			return 0;
		}
		int fromSetupBox = itemOn(client.getWidget(30474255));
		if (fromSetupBox > 0)
		{
			return fromSetupBox;
		}
		int fromSetupBorder = itemOn(client.getWidget(30474266));
		if (fromSetupBorder > 0)
		{
			return fromSetupBorder;
		}
		int fromSlot = itemInSlot(client, selectedSlot(client));
		if (fromSlot > 0)
		{
			return fromSlot;
		}
		// Clamps a negative varp value to 0, so callers only ever see an id above 0 or 0.
		return Math.max(0, client.getVarpValue(1151));
	}

	private static int itemOn(Widget widget)
	{
		return itemOn(widget, 0);
	}

	private static int itemOn(Widget widget, int depth)
	{
		// The depth cap bounds the recursion to nine levels, depth 0 to 8, however deep the widget
		// tree goes.
		if (!shown(widget) || depth > 8)
		{
			return 0;
		}
		int id = widget.getItemId();
		if (id > 0)
		{
			return id;
		}
		// Descend only under shown widgets, through every list a widget can
		// carry its children in.
		int found = firstItem(widget.getStaticChildren(), depth);
		if (found > 0)
		{
			return found;
		}
		found = firstItem(widget.getDynamicChildren(), depth);
		if (found > 0)
		{
			return found;
		}
		found = firstItem(widget.getNestedChildren(), depth);
		if (found > 0)
		{
			return found;
		}
		return firstItem(widget.getChildren(), depth);
	}

	private static int firstItem(Widget[] children, int depth)
	{
		if (children == null)
		{
			return 0;
		}
		for (Widget child : children)
		{
			int id = itemOn(child, depth + 1);
			if (id > 0)
			{
				return id;
			}
		}
		return 0;
	}

	/** The item on a slot's non-empty offer, else 0. */
	static int itemInSlot(Client client, int slot)
	{
		if (slot < 0)
		{
			return 0;
		}
		GrandExchangeOffer[] offers;
		try
		{
			// Any failure reading the offers reads as no item rather than propagating.
			offers = client.getGrandExchangeOffers();
		}
		catch (Throwable t)
		{
			return 0;
		}
		if (offers == null || slot >= offers.length)
		{
			return 0;
		}
		GrandExchangeOffer offer = offers[slot];
		if (offer == null || offer.getState() == GrandExchangeOfferState.EMPTY
			|| offer.getItemId() <= 0)
		{
			return 0;
		}
		return offer.getItemId();
	}

	/** The Grand Exchange slot (0..7) whose widget, or one of its children,
	 *  has the given id, else -1. */
	static int slotFromMenu(Client client, int widgetId)
	{
		for (int slot = 0; slot < 8; slot++)
		{
			// Slot n's box is child 7 + n of group 465, so slot 0 is child 7 and slot 7 is child
			// 14.
			Widget box = client.getWidget(465, 7 + slot);
			if (box != null)
			{
				if (box.getId() == widgetId)
				{
					return slot;
				}
				Widget[] part = box.getDynamicChildren();
				// Only a null dynamic list falls back to getChildren; an empty one does not.
				if (part == null)
				{
					part = box.getChildren();
				}
				if (part != null)
				{
					for (Widget child : part)
					{
						if (child != null && child.getId() == widgetId)
						{
							return slot;
						}
					}
				}
			}
		}
		return -1;
	}
}
