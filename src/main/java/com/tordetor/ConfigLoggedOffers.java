/*
 * Stores one fingerprint string per offer slot in the RuneLite profile configuration, under group
 * TordeTorConfig.GROUP and a key of "loggedOffer." plus the slot number, so each slot's value is
 * kept separately for each profile.
 */
package com.tordetor;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.runelite.client.config.ConfigManager;

@Singleton
public class ConfigLoggedOffers implements OfferSync.LoggedOffers
{
	private static final String KEY_PREFIX = "loggedOffer.";

	private final ConfigManager configManager;

	@Inject
	public ConfigLoggedOffers(ConfigManager configManager)
	{
		this.configManager = configManager;
	}

	@Override
	public String get(int slot)
	{
		// Returns whatever the configuration holds for that key; for slot 3 the key is
		// "loggedOffer.3".
		return configManager.getRSProfileConfiguration(TordeTorConfig.GROUP, KEY_PREFIX + slot);
	}

	@Override
	public void put(int slot, String fingerprint)
	{
		configManager.setRSProfileConfiguration(TordeTorConfig.GROUP, KEY_PREFIX + slot, fingerprint);
	}

	@Override
	public void clear(int slot)
	{
		configManager.unsetRSProfileConfiguration(TordeTorConfig.GROUP, KEY_PREFIX + slot);
	}
}
