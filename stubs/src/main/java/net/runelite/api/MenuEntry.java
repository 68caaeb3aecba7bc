/* Stand-in for the RuneLite client API (no registry serves it): written from the calls in src/main. */
package net.runelite.api;

import java.util.function.Consumer;

import lombok.Getter;

/** One right-click entry; the stand-in game prints its option and runs onClick on "click". */
@Getter
public class MenuEntry
{
	private String option = "";
	private String target = "";
	private MenuAction type;
	private Consumer<MenuEntry> onClick;
	private Menu subMenu;

	public MenuEntry setOption(String option)
	{
		this.option = option;
		return this;
	}

	public MenuEntry setTarget(String target)
	{
		this.target = target;
		return this;
	}

	public MenuEntry setType(MenuAction type)
	{
		this.type = type;
		return this;
	}

	public MenuEntry onClick(Consumer<MenuEntry> onClick)
	{
		this.onClick = onClick;
		return this;
	}

	public Menu createSubMenu()
	{
		subMenu = new Menu();
		return subMenu;
	}
}
