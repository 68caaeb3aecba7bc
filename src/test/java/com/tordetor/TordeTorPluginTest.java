/*
 * Registers TordeTorPlugin as a builtin, then runs RuneLite.main, which loads it and reads game
 * commands from standard input.
 */
package com.tordetor;

import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;

/** Starts the stand-in client with the plugin loaded, as RuneLite's developer tools do. */
public class TordeTorPluginTest
{
	public static void main(String[] args) throws Exception
	{
		ExternalPluginManager.loadBuiltin(TordeTorPlugin.class);
		RuneLite.main(args);
	}
}
