/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api.widgets;

import java.awt.Rectangle;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One item drawn in an item grid. */
@Getter
@AllArgsConstructor
public class WidgetItem
{
	private final Rectangle canvasBounds;
	private final Widget widget;
}
