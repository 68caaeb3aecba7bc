/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.externalplugins;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.runelite.client.plugins.Plugin;

/** The plugins the next start of the client loads. */
public final class ExternalPluginManager
{
	private static final Set<Class<? extends Plugin>> BUILTIN = new LinkedHashSet<>();

	private ExternalPluginManager() {}

	@SafeVarargs
	public static synchronized void loadBuiltin(Class<? extends Plugin>... plugins)
	{
		BUILTIN.addAll(List.of(plugins));
	}

	public static synchronized List<Class<? extends Plugin>> builtin()
	{
		return new ArrayList<>(BUILTIN);
	}
}
