/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui.overlay.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics2D;

import net.runelite.client.ui.overlay.OverlayManager;

/** A left text and a right-aligned text on one line. */
@lombok.Builder
public class LineComponent implements LayoutableRenderableEntity
{
	private String left;
	private String right;
	@lombok.Builder.Default
	private Color leftColor = Color.WHITE;
	@lombok.Builder.Default
	private Color rightColor = Color.WHITE;
	/** Where the right column ends: its panel's width less the border. */
	private int width;

	@Override
	public void setPreferredSize(Dimension size)
	{
		width = size.width;
	}

	@Override
	public Dimension render(Graphics2D g)
	{
		FontMetrics fm = g.getFontMetrics();
		String l = left == null ? "" : left;
		String r = right == null ? "" : right;
		g.setColor(leftColor);
		g.drawString(l, 0, fm.getAscent());
		g.setColor(rightColor);
		// Text never wraps here; RuneLite's LineComponent breaks text wider than the panel onto
		// more lines.
		g.drawString(r, Math.max(fm.stringWidth(l) + 8, width - fm.stringWidth(r)), fm.getAscent());
		OverlayManager.drew(r.isEmpty() ? l : l + " | " + r);
		return new Dimension(width, fm.getHeight());
	}
}
