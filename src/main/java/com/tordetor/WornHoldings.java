/*
 * Supplies one injected instance that reuses the InventoryHoldings behaviour unchanged, built from
 * the item manager.
 */
package com.tordetor;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.game.ItemManager;

@Singleton
public class WornHoldings extends InventoryHoldings
{
	@Inject
	public WornHoldings(ItemManager itemManager)
	{
		super(itemManager);
	}
}
