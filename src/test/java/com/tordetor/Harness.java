/*
 * Test fixture that boots the plugin inside a RuneLite host, with a local Site on a free port, and
 * drives it the way a user would. The constructor points the signin.url property and, for a fresh
 * home, the settings file at that site before it loads the plugin and starts the host. The helpers
 * walk the Swing sidebar on the event thread to read texts, click buttons and rows, and type
 * search text. printed and await watch the host's printed lines and poll checks for up to 15
 * seconds. close stops the host and then the site.
 */
package com.tordetor;

import java.awt.Component;
import java.awt.Container;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.RuneLite;
import net.runelite.client.externalplugins.ExternalPluginManager;
import standin.Site;

import static org.junit.Assert.fail;

/** The plugin as the example starts it, with the site stand-in behind it on a free port. */
final class Harness implements AutoCloseable
{
	final Path home;
	final Site site;
	final RuneLite host;
	/**
	 * RuneLite.printed() is shared across starts, so this start records how many lines already
	 * existed. printed() then returns only the lines after that mark.
	 */
	private final int mark = RuneLite.printed().size();

	Harness() throws Exception
	{
		this(Files.createTempDirectory("tordetor"), new Site(0));
	}

	/** Starts on a home folder, which keeps the settings and files of an earlier start. */
	Harness(Path home, Site site) throws Exception
	{
		this.home = home;
		this.site = site;
		// Set before the host starts, so anything that reads signin.url during start-up sees this
		// site's port.
		System.setProperty("signin.url", "http://127.0.0.1:" + site.port());
		Path settings = home.resolve("settings.properties");
		if (!Files.exists(settings))
		{
			// Colons are escaped with a backslash, as the properties format allows. An existing
			// file is left untouched, so a second start on the same home keeps what the first one
			// saved.
			Files.writeString(settings, "tordetor.siteUrl=" + siteUrl().replace(":", "\\:") + "\n");
		}
		ExternalPluginManager.loadBuiltin(TordeTorPlugin.class);
		host = new RuneLite(home);
		host.start();
	}

	String siteUrl()
	{
		return "http://127.0.0.1:" + site.port();
	}

	<T> T get(Class<T> type)
	{
		return host.getInjector().getInstance(type);
	}

	Harness cmd(String... lines) throws Exception
	{
		for (String line : lines)
		{
			host.command(line);
		}
		return this;
	}

	/** Every visible text of the sidebar, tags stripped. */
	List<String> texts() throws Exception
	{
		List<String> out = new ArrayList<>();
		// Components are read on the event thread, and invokeAndWait blocks until the whole walk
		// has finished.
		SwingUtilities.invokeAndWait(() -> collect(host.panel(), out));
		return out;
	}

	private static void collect(Component c, List<String> out)
	{
		// A hidden component hides its whole subtree, so nothing under it is collected.
		if (!c.isVisible())
		{
			return;
		}
		String t = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton ? ((AbstractButton) c).getText() : null;
		if (t != null)
		{
			// Strips tags and unescapes three entities, so "<html>a &amp; b</html>" reads "a & b".
			out.add(t.replaceAll("<[^>]+>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim());
		}
		if (c instanceof Container)
		{
			for (Component child : ((Container) c).getComponents())
			{
				collect(child, out);
			}
		}
	}

	boolean shows(String text) throws Exception
	{
		return texts().stream().anyMatch(t -> t.contains(text));
	}

	void awaitText(String text) throws Exception
	{
		// Checks once without ticking first, so a text that is already shown costs no extra game
		// tick.
		if (!passes(() -> shows(text)))
		{
			// A logged-in game ticks on while we wait, and each tick redraws the panel.
			await(() ->
			{
				if (get(Client.class).getGameState() == GameState.LOGGED_IN)
				{
					cmd("tick");
				}
				return shows(text);
			}, "the sidebar to show " + text + " in " + texts());
		}
	}

	void click(String button) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> find(host.panel(), button).doClick());
	}

	private static AbstractButton find(Component c, String text)
	{
		// Matches by prefix, so "Bank" finds "Bank: Off". The first match in depth-first order
		// wins, and hidden buttons count too.
		if (c instanceof AbstractButton && ((AbstractButton) c).getText().startsWith(text))
		{
			return (AbstractButton) c;
		}
		if (c instanceof Container)
		{
			for (Component child : ((Container) c).getComponents())
			{
				AbstractButton b = find(child, text);
				if (b != null)
				{
					return b;
				}
			}
		}
		return null;
	}

	/** Clicks the sidebar row whose text holds this. */
	void clickRow(String text) throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			JLabel label = label(host.panel(), text);
			// Dispatches one left click straight to the label, with a click count of 1. It reaches
			// the label's mouse listeners without real input.
			label.dispatchEvent(new java.awt.event.MouseEvent(label, java.awt.event.MouseEvent.MOUSE_CLICKED,
				0, 0, 1, 1, 1, false, java.awt.event.MouseEvent.BUTTON1));
		});
	}

	private static JLabel label(Component c, String text)
	{
		// Unlike find, this searches only visible labels inside visible containers, so a row in a
		// hidden card is never chosen.
		if (c instanceof JLabel && c.isVisible() && ((JLabel) c).getText() != null && ((JLabel) c).getText().contains(text))
		{
			return (JLabel) c;
		}
		for (Component child : c instanceof Container && c.isVisible() ? ((Container) c).getComponents() : new Component[0])
		{
			JLabel l = label(child, text);
			if (l != null)
			{
				return l;
			}
		}
		return null;
	}

	/** Types into the search box. */
	void type(String text) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> field(host.panel()).setText(text));
	}

	/**
	 * Returns the first text field in depth-first order, whether or not it is visible.
	 */
	private static JTextField field(Component c)
	{
		if (c instanceof JTextField)
		{
			return (JTextField) c;
		}
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
		{
			JTextField f = field(child);
			if (f != null)
			{
				return f;
			}
		}
		return null;
	}

	/** Lines printed since this start: chat, notices, links, menu entries. */
	List<String> printed()
	{
		List<String> all = RuneLite.printed();
		// Returns a copy, so lines printed later do not change a list a test already holds.
		return new ArrayList<>(all.subList(mark, all.size()));
	}

	String awaitPrinted(String prefix) throws Exception
	{
		await(() -> printed().stream().anyMatch(l -> l.startsWith(prefix)), "a printed line " + prefix);
		// reduce keeps the last element, so this returns the newest matching line.
		return printed().stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).get();
	}

	/** Presses Connect and opens the printed link the way a browser does. */
	Harness connect() throws Exception
	{
		click("Connect");
		String link = awaitPrinted("[browse] " + siteUrl() + "/link");
		browse(link.substring("[browse] ".length()));
		awaitText("Connected");
		return this;
	}

	/** A GET that follows redirects, as a browser does; answers the final status. */
	static int browse(String url) throws Exception
	{
		// HttpURLConnection follows same-protocol redirects by default. getResponseCode returns
		// the final status without the body being read.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		int code = c.getResponseCode();
		c.disconnect();
		return code;
	}

	interface Check
	{
		boolean test() throws Exception;
	}

	/** Waits up to 15 s for a check to pass; a check that throws has not passed yet. */
	static void await(Check done, String what) throws Exception
	{
		// Polls every 50 ms. Once the deadline has passed, the next failing check calls fail,
		// whose AssertionError ends the loop.
		long until = System.currentTimeMillis() + 15_000;
		while (!passes(done))
		{
			if (System.currentTimeMillis() > until)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	private static boolean passes(Check check)
	{
		try
		{
			return check.test();
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public void close() throws Exception
	{
		host.stop();
		site.stop();
	}
}
