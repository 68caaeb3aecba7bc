/* Stand-in for the RuneLite client (no registry serves it): written from the calls in src/main. */
package net.runelite.client.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.Getter;

/** The sidebar's buttons and the one open panel, which the host's window shows. */
public class ClientToolbar
{
	@Getter
	private final List<NavigationButton> buttons = new CopyOnWriteArrayList<>();
	@Getter
	private volatile NavigationButton open;
	private final Consumer<NavigationButton> onOpen;

	public ClientToolbar(Consumer<NavigationButton> onOpen)
	{
		this.onOpen = onOpen;
	}

	public void addNavigation(NavigationButton button)
	{
		buttons.add(button);
	}

	public void removeNavigation(NavigationButton button)
	{
		buttons.remove(button);
		if (open == button)
		{
			openPanel(null);
		}
	}

	public void openPanel(NavigationButton button)
	{
		open = button;
		onOpen.accept(button);
	}
}
