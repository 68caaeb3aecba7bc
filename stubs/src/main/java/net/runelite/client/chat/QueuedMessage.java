/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.chat;

import net.runelite.api.ChatMessageType;

@lombok.Value
@lombok.Builder
public class QueuedMessage
{
	ChatMessageType type;
	String runeLiteFormattedMessage;
}
