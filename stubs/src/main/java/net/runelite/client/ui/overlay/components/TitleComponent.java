/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui.overlay.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import net.runelite.client.ui.overlay.OverlayManager;

/** A panel's title line. */
@lombok.Builder
public class TitleComponent implements LayoutableRenderableEntity
{
	private String text;
	@lombok.Builder.Default
	private Color color = Color.WHITE;

	@Override
	public Dimension render(Graphics2D g)
	{
		FontMetrics fm = g.getFontMetrics();
		g.setColor(color);
		// Drawn at the left edge; RuneLite's title is centred in the panel's width.
		g.drawString(text, 0, fm.getAscent());
		OverlayManager.drew(text);
		return new Dimension(fm.stringWidth(text), fm.getHeight());
	}
}
