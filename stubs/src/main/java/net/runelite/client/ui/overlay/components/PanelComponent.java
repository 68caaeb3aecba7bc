/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui.overlay.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A box of lines, one under the other, on a dark plate. */
@Setter
public class PanelComponent
{
	@Getter
	private final List<LayoutableRenderableEntity> children = new ArrayList<>();
	@Getter
	private Dimension preferredSize = new Dimension(129, 0);
	private Rectangle border = new Rectangle(4, 4, 4, 4);
	private Point gap = new Point(0, 1);

	public Dimension render(Graphics2D g)
	{
		int width = preferredSize.width;
		// Height assumes one font line per child and the plate is plain grey; RuneLite's panel
		// measures its rendered children and draws a bordered background.
		int height = border.y + border.height + children.size() * (g.getFontMetrics().getHeight() + gap.y);
		g.setColor(new Color(30, 30, 30, 200));
		g.fillRect(0, 0, width, height);
		int y = border.y;
		for (LayoutableRenderableEntity child : children)
		{
			child.setPreferredSize(new Dimension(width - border.x - border.width, 0));
			g.translate(border.x, y);
			Dimension d = child.render(g);
			g.translate(-border.x, -y);
			y += d.height + gap.y;
		}
		return new Dimension(width, height);
	}
}
