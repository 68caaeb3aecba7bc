package com.tordetor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.inject.Singleton;

/**
 * Hands out files under the plugin directory.
 */
@Singleton
public class PluginFiles
{
	private Path root;

	/** Sets the plugin directory. */
	public void use(Path root)
	{
		this.root = root;
	}

	/**
	 * A named file inside the plugin directory, creating the directory
	 * first if it is missing.
	 */
	public Path file(String name) throws IOException
	{
		// use() must run first. Until then every call fails.
		if (root == null)
		{
			throw new IOException("plugin directory is not ready");
		}
		if (!Files.exists(root))
		{
			// The directory is checked on every call, so it is made again if it was removed.
			Files.createDirectories(root);
		}
		return root.resolve(name);
	}
}
