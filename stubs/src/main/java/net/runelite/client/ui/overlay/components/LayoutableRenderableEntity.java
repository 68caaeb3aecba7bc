/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui.overlay.components;

import java.awt.Dimension;
import java.awt.Graphics2D;

/** A line of a panel, drawn at the graphics origin. */
public interface LayoutableRenderableEntity
{
	/**
	 * RuneLite's interface also declares getBounds and setPreferredLocation; only render and
	 * setPreferredSize exist here.
	 */
	Dimension render(Graphics2D graphics);

	/** The room its panel gives it; a line with nothing to align ignores it. */
	default void setPreferredSize(Dimension size)
	{
	}
}
