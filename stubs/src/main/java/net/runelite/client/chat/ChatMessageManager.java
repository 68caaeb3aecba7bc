/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.chat;

import net.runelite.client.RuneLite;

/** The chat box: the stand-in prints each line without its colour tags. */
public class ChatMessageManager
{
	public void queue(QueuedMessage message)
	{
		// Prints to the console, where RuneLite would add the line to the game's chat box.
		RuneLite.print("[chat] " + message.getRuneLiteFormattedMessage().replaceAll("<[^>]*>", ""));
	}
}
