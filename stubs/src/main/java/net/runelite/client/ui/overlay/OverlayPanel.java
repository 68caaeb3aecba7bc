/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui.overlay;

import java.awt.Dimension;
import java.awt.Graphics2D;

import lombok.Getter;
import net.runelite.client.ui.overlay.components.PanelComponent;

/** An overlay drawing the lines its subclass adds each frame, then clearing them. */
public abstract class OverlayPanel extends Overlay
{
	@Getter
	protected final PanelComponent panelComponent = new PanelComponent();

	@Override
	public Dimension render(Graphics2D graphics)
	{
		Dimension d = panelComponent.render(graphics);
		panelComponent.getChildren().clear();
		return d;
	}
}
