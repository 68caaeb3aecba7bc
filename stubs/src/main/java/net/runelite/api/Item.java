/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Item
{
	private final int id;
	private final int quantity;
}
