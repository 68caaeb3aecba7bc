package com.tordetor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;

import javax.inject.Inject;

import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.overlay.WidgetItemOverlay;
import net.runelite.client.ui.overlay.components.TextComponent;

/** Paints a short tag on items in the inventory, the bank and the Grand
 *  Exchange side inventory. The whole render swallows any exception so a
 *  failure never breaks the overlay pass. */
public class ItemTipOverlay extends WidgetItemOverlay
{
	private static final Color TAG = new Color(0, 200, 5);
	private static final Color DOWN = new Color(0xF8, 0x71, 0x71);
	private static final Color PLAIN = new Color(0xF4, 0xF4, 0xF5);
	private static final Color DIM = new Color(0, 0, 0, 150);

	private final TordeTorConfig config;
	private final TordeTorState state;
	private final BankHoldings bankHoldings;
	private final InventoryHoldings inventoryHoldings;

	@Inject
	public ItemTipOverlay(TordeTorConfig config, TordeTorState state,
		BankHoldings bankHoldings, InventoryHoldings inventoryHoldings)
	{
		this.config = config;
		this.state = state;
		this.bankHoldings = bankHoldings;
		this.inventoryHoldings = inventoryHoldings;
		showOnInventory();
		showOnBank();
		// The Grand Exchange side inventory.
		showOnInterfaces(467);
	}

	@Override
	public void renderItemOverlay(Graphics2D graphics, int itemId, WidgetItem widgetItem)
	{
		try
		{
			if (widgetItem == null || itemId <= 0)
			{
				return;
			}
			Rectangle bounds = widgetItem.getCanvasBounds();
			if (bounds == null)
			{
				return;
			}
			// Bank items are looked up in the bank holdings and everything else in the inventory
			// holdings, since each maps only the raw ids of its own container.
			boolean inBank = inBank(widgetItem);
			int id = inBank ? bankHoldings.canonicalOf(itemId)
				: inventoryHoldings.canonicalOf(itemId);
			if (id <= 0)
			{
				id = itemId; // fall back to the raw id
			}
			// Bank views apply only inside the bank; elsewhere the mode is forced OFF.
			BankView.Mode mode = inBank ? config.bankView() : BankView.Mode.OFF;
			if (mode != BankView.Mode.OFF)
			{
				Map<Integer, BankView.Mark> marks =
					mode == BankView.Mode.VALUE ? state.getValueMarks() : state.getProfitMarks();
				BankView.Mark mark = marks.get(id);
				// In a bank view an item without a mark is dimmed, so marked items stand out.
				if (mark == null)
				{
					graphics.setColor(DIM);
					graphics.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
					return;
				}
				draw(graphics, bounds, mark.label, toneColor(mark.tone));
				return;
			}
			// Outside the bank views: flip highlights first, then held-item marks.
			if (!config.showItemHighlights())
			{
				return;
			}
			// Flip labels show only while linked, and a flip label wins over the held-item mark.
			String flip = state.isLinked()
				? state.highlightLabels().get(id) : null;
			if (flip != null)
			{
				draw(graphics, bounds, flip, TAG);
				return;
			}
			BankView.Mark held = state.getProfitMarks().get(id);
			if (held != null)
			{
				draw(graphics, bounds, held.label, toneColor(held.tone));
			}
		}
		catch (Throwable e)
		{
			// A render failure must not break the overlay pass.
		}
	}

	private static Color toneColor(int tone)
	{
		// A positive tone paints green, a negative one red, zero neutral.
		return tone > 0 ? TAG : tone < 0 ? DOWN : PLAIN;
	}

	/** Whether the item sits in the bank interface (group 12). */
	private static boolean inBank(WidgetItem widgetItem)
	{
		Widget widget = widgetItem.getWidget();
		// A widget id carries its group in the top 16 bits, so (12 << 16) | child shifts down to
		// 12.
		return widget != null && (widget.getId() >>> 16) == 12;
	}

	private static void draw(Graphics2D graphics, Rectangle bounds, String label, Color color)
	{
		TextComponent text = new TextComponent();
		text.setText(label);
		text.setColor(color);
		text.setOutline(true);
		text.setFont(FontManager.getRunescapeSmallFont());
		// Places the text 2 px above the slot's bottom edge; a slot under 2 px tall puts it on the
		// top edge.
		text.setPosition(new Point(bounds.x, bounds.y + Math.max(0, bounds.height - 2)));
		text.render(graphics);
	}
}
