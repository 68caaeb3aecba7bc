/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

import lombok.Getter;
import lombok.Setter;

/** Something drawn on the game canvas every frame, at its position. */
@Getter
@Setter
public abstract class Overlay
{
	private OverlayPosition position = OverlayPosition.TOP_LEFT;
	private float priority;
	private OverlayLayer layer = OverlayLayer.ABOVE_WIDGETS;
	private boolean movable;
	private boolean snappable;

	public abstract Dimension render(Graphics2D graphics);
}
