package com.tordetor;

import java.io.IOException;

import javax.inject.Singleton;

import net.runelite.client.util.Filepath;

/**
 * Hands out files under the plugin directory.
 */
@Singleton
public class PluginFiles
{
	private Filepath root;

	/** Sets the plugin directory. */
	public void use(Filepath root)
	{
		this.root = root;
	}

	/**
	 * A named file inside the plugin directory, creating the directory
	 * first if it is missing.
	 */
	public Filepath file(String name) throws IOException
	{
		// use() must run first. Until then every call fails.
		if (root == null)
		{
			throw new IOException("plugin directory is not ready");
		}
		if (!root.exists())
		{
			// The directory is checked on every call, so it is made again if it was removed.
			root.createDirectories();
		}
		return root.joinSegment(name);
	}
}
