/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api.events;

import net.runelite.api.GrandExchangeOffer;

@lombok.Value
public class GrandExchangeOfferChanged
{
	int slot;
	GrandExchangeOffer offer;
}
