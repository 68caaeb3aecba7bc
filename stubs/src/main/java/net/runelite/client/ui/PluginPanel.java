/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui;

import javax.swing.JPanel;

/** A sidebar panel. */
public class PluginPanel extends JPanel
{
}
