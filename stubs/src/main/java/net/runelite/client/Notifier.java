/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client;

/** Desktop notices: the stand-in prints each one. */
public class Notifier
{
	public void notify(String message)
	{
		RuneLite.print("[notify] " + message);
	}
}
