/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api.events;

import net.runelite.api.GameState;

@lombok.Value
public class GameStateChanged
{
	GameState gameState;
}
