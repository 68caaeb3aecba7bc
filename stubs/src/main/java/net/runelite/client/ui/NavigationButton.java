/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui;

import java.awt.image.BufferedImage;

/** A sidebar button and the panel it opens. */
@lombok.Value
@lombok.Builder
public class NavigationButton
{
	String tooltip;
	BufferedImage icon;
	int priority;
	PluginPanel panel;
}
