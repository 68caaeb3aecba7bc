/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.plugins;

import com.google.inject.Binder;
import com.google.inject.Module;

import java.nio.file.Path;

/** A plugin: a Guice module the host starts and stops. */
public abstract class Plugin implements Module
{
	private Path directory;

	@Override
	public void configure(Binder binder)
	{
	}

	protected void startUp() throws Exception
	{
	}

	protected void shutDown() throws Exception
	{
	}

	/** The plugin's folder under the home folder, named by its legacyDataDirectory. */
	public Path getPluginDirectory()
	{
		return directory;
	}

	/** The host's part: sets the folder, then starts or stops the plugin. */
	public static void start(Plugin plugin, Path home) throws Exception
	{
		plugin.directory = home.resolve(plugin.getClass().getAnnotation(PluginDescriptor.class).legacyDataDirectory());
		plugin.startUp();
	}

	public static void stop(Plugin plugin) throws Exception
	{
		plugin.shutDown();
	}
}
