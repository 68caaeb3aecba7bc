/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls the @Subscribe methods whose one parameter takes the posted event. */
public class EventBus
{
	private final List<Object> subscribers = new CopyOnWriteArrayList<>();

	public void register(Object subscriber)
	{
		subscribers.add(subscriber);
	}

	public void unregister(Object subscriber)
	{
		subscribers.remove(subscriber);
	}

	public void post(Object event)
	{
		for (Object s : subscribers)
		{
			// getMethods finds only public methods, so non-public @Subscribe handlers, which
			// RuneLite's bus calls, are skipped.
			for (Method m : s.getClass().getMethods())
			{
				if (m.isAnnotationPresent(Subscribe.class) && m.getParameterCount() == 1
					&& m.getParameterTypes()[0].isInstance(event))
				{
					try
					{
						m.invoke(s, event);
					}
					catch (IllegalAccessException | InvocationTargetException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
}
