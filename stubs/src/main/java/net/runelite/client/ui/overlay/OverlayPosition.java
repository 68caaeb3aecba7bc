/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui.overlay;

public enum OverlayPosition
{
	TOP_LEFT, TOP_RIGHT, DYNAMIC
}
