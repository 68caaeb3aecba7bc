/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api.widgets;

import java.awt.Rectangle;

import lombok.Getter;
import lombok.Setter;

/** An interface component of the stand-in game: an id (group << 16 | child), bounds, an item. */
@Getter
@Setter
public class Widget
{
	private final int id;
	/**
	 * Only this widget's own flag counts here, while RuneLite's isHidden also counts hidden
	 * parents.
	 */
	private boolean hidden = true;
	private int itemId = -1;
	private Rectangle bounds;
	private Widget[] staticChildren;
	private Widget[] dynamicChildren;
	private Widget[] nestedChildren;
	private Widget[] children;

	public Widget(int id, Rectangle bounds)
	{
		this.id = id;
		this.bounds = bounds;
	}
}
