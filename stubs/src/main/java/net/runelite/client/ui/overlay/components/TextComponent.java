/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui.overlay.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;

import lombok.Setter;
import net.runelite.client.ui.overlay.OverlayManager;

/** One text at a point, with an optional black outline. */
@Setter
public class TextComponent
{
	private String text;
	private Color color = Color.WHITE;
	private boolean outline;
	private Font font;
	private Point position = new Point();

	public void render(Graphics2D g)
	{
		if (font != null)
		{
			g.setFont(font);
		}
		// The outline here is one shifted black copy, with no shadow otherwise; RuneLite's draws
		// four shifted copies, or else a shadow.
		if (outline)
		{
			g.setColor(Color.BLACK);
			g.drawString(text, position.x + 1, position.y + 1);
		}
		g.setColor(color);
		g.drawString(text, position.x, position.y);
		OverlayManager.drew(text);
	}
}
