/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.runelite.api.Client;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.events.ConfigChanged;

/**
 * Settings saved in one properties file under the home folder: the plugins' groups, and the
 * RuneScape-profile values of each account.
 */
public class ConfigManager
{
	private final Properties values = new Properties();
	private final Path file;
	private final EventBus eventBus;
	private final Client client;

	public ConfigManager(Path file, EventBus eventBus, Client client) throws IOException
	{
		this.file = file;
		this.eventBus = eventBus;
		this.client = client;
		if (Files.exists(file))
		{
			try (Reader r = Files.newBufferedReader(file))
			{
				values.load(r);
			}
		}
	}

	/** A proxy answering each item with its stored value, else the interface's default. */
	@SuppressWarnings("unchecked")
	public <T extends Config> T getConfig(Class<T> type)
	{
		String group = type.getAnnotation(ConfigGroup.class).value();
		InvocationHandler handler = (proxy, method, args) ->
		{
			ConfigItem item = method.getAnnotation(ConfigItem.class);
			String stored = item == null ? null : values.getProperty(group + "." + item.keyName());
			if (stored == null)
			{
				return method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : null;
			}
			return parse(method, stored);
		};
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object parse(Method method, String stored)
	{
		// Only boolean, int, long, enum and String are parsed here, unlike RuneLite, which also
		// converts types such as Color; any other return type gets the raw string and fails its
		// cast.
		Class<?> t = method.getReturnType();
		if (t == boolean.class)
		{
			return Boolean.parseBoolean(stored);
		}
		if (t == int.class)
		{
			return Integer.parseInt(stored.trim());
		}
		if (t == long.class)
		{
			return Long.parseLong(stored.trim());
		}
		if (t.isEnum())
		{
			return Enum.valueOf((Class<? extends Enum>) t, stored.trim());
		}
		return stored;
	}

	public void setConfiguration(String group, String key, Object value)
	{
		values.setProperty(group + "." + key, value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value));
		save();
		// RuneLite's ConfigChanged also carries the old and new values; here it has only group and
		// key.
		eventBus.post(new ConfigChanged(group, key));
	}

	public String getRSProfileConfiguration(String group, String key)
	{
		return values.getProperty(profile(group, key));
	}

	public void setRSProfileConfiguration(String group, String key, Object value)
	{
		values.setProperty(profile(group, key), String.valueOf(value));
		save();
	}

	public void unsetRSProfileConfiguration(String group, String key)
	{
		values.remove(profile(group, key));
		save();
	}

	private String profile(String group, String key)
	{
		return "rsprofile." + Long.toUnsignedString(client.getAccountHash()) + "." + group + "." + key;
	}

	private synchronized void save()
	{
		try (Writer w = Files.newBufferedWriter(file))
		{
			values.store(w, "stand-in RuneLite settings");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
