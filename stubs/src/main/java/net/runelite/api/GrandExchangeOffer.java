/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** One GE slot's offer, as the stand-in game fills it. */
@Getter
@AllArgsConstructor
public class GrandExchangeOffer
{
	private final int itemId;
	private final GrandExchangeOfferState state;
	private final int price;
	private final int totalQuantity;
	private final int quantitySold;
	private final int spent;
}
