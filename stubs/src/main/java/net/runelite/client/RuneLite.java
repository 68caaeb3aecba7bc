/* Stand-in for the RuneLite client (no registry serves it): the host that loads the plugin and a
 * small stand-in game driven by typed commands. Written from the calls in src/main. */
package net.runelite.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ScheduledExecutorService;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;
import net.runelite.api.InventoryID;
import net.runelite.api.Item;
import net.runelite.api.ItemContainer;
import net.runelite.api.MenuEntry;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameStateChanged;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.GrandExchangeOfferChanged;
import net.runelite.api.events.ItemContainerChanged;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.VarbitChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetItem;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.chat.ChatMessageManager;
import net.runelite.client.config.ConfigManager;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.externalplugins.ExternalPluginManager;
import net.runelite.client.game.ItemManager;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.NavigationButton;
import net.runelite.client.ui.PluginPanel;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayManager;
import net.runelite.client.ui.overlay.OverlayPanel;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.WidgetItemOverlay;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Loads the builtin plugins into one Guice injector with the host's bindings, posts the game's
 * events to their @Subscribe methods, and reads game commands. Settings: runelite.home (the home
 * folder) and signin.url (where the sign-in host's requests go).
 */
public class RuneLite
{
	public static final int WIDTH = 765;
	public static final int HEIGHT = 503;
	private static final int GE = 465;
	private static final int GE_INVENTORY = 467;
	private static final int DEPOSIT_BOX = 192;
	private static final String USAGE = "commands: login HASH | logout | inv/bank/worn ID:QTY ... | depositbox"
		+ " | offer SLOT STATE ID PRICE TOTAL [SOLD SPENT] | ge [ID | slot N] | close | tick [N]"
		+ " | menu OPTION ID|slot:N | click TEXT | shift on|off | set KEY VALUE | shot FILE | quit";
	private static final List<String> PRINTED = new CopyOnWriteArrayList<>();

	private final Path home;
	private final Client client = new Client();
	private final EventBus eventBus = new EventBus();
	private final ClientThread clientThread = new ClientThread();
	private final OverlayManager overlayManager = new OverlayManager();
	private final ClientToolbar clientToolbar = new ClientToolbar(this::showPanel);
	private final List<Plugin> plugins = new ArrayList<>();
	private ConfigManager configManager;
	private ScheduledExecutorService executor;
	private Injector injector;
	private JFrame window;
	private JPanel sidebar;
	private JComponent canvas;
	private volatile BufferedImage lastFrame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
	private boolean bankOpen;
	private boolean geOpen;

	public RuneLite(Path home)
	{
		this.home = home;
	}

	/**
	 * RuneLite's main starts the full game client. This one starts the host, runs each line of
	 * standard input as a game command until "quit" or end of input, then stops the plugins and
	 * exits.
	 */
	public static void main(String[] args) throws Exception
	{
		// Defaults to .runelite-standin under the user's home, apart from the .runelite folder
		// RuneLite itself uses.
		Path home = Paths.get(System.getProperty("runelite.home",
			System.getProperty("user.home") + File.separator + ".runelite-standin"));
		RuneLite host = new RuneLite(home);
		host.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); )
		{
			host.command(line);
		}
		host.stop();
		System.exit(0);
	}

	/** Prints one line of what the user sees outside the window: chat, notices, links. */
	public static void print(String line)
	{
		System.out.println(line);
		PRINTED.add(line);
	}

	/** Every line printed so far. */
	public static List<String> printed()
	{
		return PRINTED;
	}

	public void start() throws Exception
	{
		Files.createDirectories(home);
		configManager = new ConfigManager(home.resolve("settings.properties"), eventBus, client);
		ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
		pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		executor = pool;
		buildWidgets();
		OkHttpClient http = new OkHttpClient.Builder().addInterceptor(chain ->
		{
			Request r = chain.request();
			// RuneLite's client sends such requests unchanged. Here, requests for Google's
			// secure-token host go to signin.url instead, keeping path and query and swapping only
			// scheme, host and port.
			if (r.url().host().equals("securetoken.googleapis.com"))
			{
				HttpUrl to = HttpUrl.get(System.getProperty("signin.url", "http://127.0.0.1:3002"));
				r = r.newBuilder().url(r.url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build()).build();
			}
			return chain.proceed(r);
		}).build();
		List<Module> modules = new ArrayList<>();
		modules.add(binder ->
		{
			binder.bind(Client.class).toInstance(client);
			binder.bind(ClientThread.class).toInstance(clientThread);
			binder.bind(ClientToolbar.class).toInstance(clientToolbar);
			binder.bind(OverlayManager.class).toInstance(overlayManager);
			binder.bind(ItemManager.class).toInstance(new ItemManager());
			binder.bind(ConfigManager.class).toInstance(configManager);
			binder.bind(ChatMessageManager.class).toInstance(new ChatMessageManager());
			binder.bind(Notifier.class).toInstance(new Notifier());
			binder.bind(ScheduledExecutorService.class).toInstance(executor);
			binder.bind(OkHttpClient.class).toInstance(http);
			binder.bind(Gson.class).toInstance(new Gson());
			binder.bind(EventBus.class).toInstance(eventBus);
		});
		// Each builtin plugin is made with its no-argument constructor and added as a module of
		// one shared injector. RuneLite instead gives every plugin a child injector of its own.
		for (Class<? extends Plugin> type : ExternalPluginManager.builtin())
		{
			Plugin plugin = type.getDeclaredConstructor().newInstance();
			plugins.add(plugin);
			modules.add(plugin);
		}
		injector = Guice.createInjector(modules);
		for (Plugin plugin : plugins)
		{
			injector.injectMembers(plugin);
			eventBus.register(plugin);
			clientThread.call(() ->
			{
				Plugin.start(plugin, home);
				return null;
			});
		}
		if (!GraphicsEnvironment.isHeadless())
		{
			SwingUtilities.invokeAndWait(this::openWindow);
		}
	}

	public void stop() throws Exception
	{
		for (Plugin plugin : plugins)
		{
			clientThread.call(() ->
			{
				Plugin.stop(plugin);
				return null;
			});
			eventBus.unregister(plugin);
		}
		// Work the plugin already handed over, such as a chat line, still finishes.
		executor.shutdown();
		executor.awaitTermination(10, TimeUnit.SECONDS);
		if (window != null)
		{
			SwingUtilities.invokeAndWait(window::dispose);
		}
	}

	/**
	 * An instance method here, while RuneLite's getInjector is static.
	 */
	public Injector getInjector()
	{
		return injector;
	}

	public Client getClient()
	{
		return client;
	}

	/** The panel of the first sidebar button, or null when there is none. */
	public PluginPanel panel()
	{
		List<NavigationButton> buttons = clientToolbar.getButtons();
		return buttons.isEmpty() ? null : buttons.get(0).getPanel();
	}

	/** Runs one typed game command on the client thread and waits for it. */
	public void command(String line) throws Exception
	{
		clientThread.call(() ->
		{
			try
			{
				run(line.trim().split("\\s+"), line.trim());
			}
			catch (RuntimeException e)
			{
				print("[?] " + USAGE);
			}
			return null;
		});
	}

	private void run(String[] a, String line) throws Exception
	{
		switch (a[0])
		{
			case "":
				return;
			case "login":
				client.setAccountHash(Long.parseUnsignedLong(a[1]));
				// A new login starts with the account's (here empty) inventory and gear loaded.
				client.setItemContainer(InventoryID.INVENTORY, new ItemContainer(new Item[0]));
				client.setItemContainer(InventoryID.EQUIPMENT, new ItemContainer(new Item[0]));
				// In the game a login also passes through LOADING. Here LOGGING_IN leads straight
				// to LOGGED_IN, and each state is posted as GameStateChanged.
				setState(GameState.LOGGING_IN);
				setState(GameState.LOGGED_IN);
				return;
			case "logout":
				client.setItemContainer(InventoryID.INVENTORY, null);
				client.setItemContainer(InventoryID.BANK, null);
				client.setItemContainer(InventoryID.EQUIPMENT, null);
				client.clearOffers();
				close();
				setState(GameState.LOGIN_SCREEN);
				client.setAccountHash(-1L);
				return;
			case "inv":
				container(InventoryID.INVENTORY, a);
				return;
			case "bank":
				container(InventoryID.BANK, a);
				bankOpen = true;
				client.getWidget(12, 0).setHidden(false);
				return;
			case "worn":
				container(InventoryID.EQUIPMENT, a);
				return;
			case "depositbox":
				client.getWidget(DEPOSIT_BOX, 0).setHidden(false);
				return;
			case "offer":
				offer(a);
				return;
			case "ge":
				ge(a);
				return;
			case "close":
				close();
				return;
			case "tick":
				// In the game many ClientTicks fall within one GameTick. Here "tick N" posts
				// exactly one of each per count, GameTick first.
				for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--)
				{
					eventBus.post(new GameTick());
					eventBus.post(new ClientTick());
				}
				return;
			case "menu":
				menu(a, line);
				return;
			case "click":
				click(line.substring(5).trim());
				return;
			case "shift":
				if (!a[1].equals("on") && !a[1].equals("off"))
				{
					throw new IllegalArgumentException(a[1]);
				}
				client.setKeyPressed(81, a[1].equals("on"));
				return;
			case "set":
				configManager.setConfiguration("tordetor", a[1], line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
				return;
			case "shot":
				ImageIO.write(shot(), "png", new File(a[1]));
				return;
			default:
				throw new IllegalArgumentException(a[0]);
		}
	}

	private void setState(GameState state)
	{
		client.setGameState(state);
		eventBus.post(new GameStateChanged(state));
	}

	private void container(InventoryID id, String[] a)
	{
		Item[] items = new Item[a.length - 1];
		for (int i = 1; i < a.length; i++)
		{
			String[] p = a[i].split(":");
			items[i - 1] = new Item(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
		}
		client.setItemContainer(id, new ItemContainer(items));
		eventBus.post(new ItemContainerChanged(id.getId()));
	}

	/**
	 * The game moves offers as trades happen, but here one command sets a slot outright. For
	 * example, "offer 3 SOLD 385 960 100 100 96000" fills slot 3 and logs one trade at 96000 / 100
	 * = 960.
	 */
	private void offer(String[] a)
	{
		int slot = Integer.parseInt(a[1]);
		GrandExchangeOfferState state = GrandExchangeOfferState.valueOf(a[2].toUpperCase());
		int sold = a.length > 6 ? Integer.parseInt(a[6]) : 0;
		int spent = a.length > 7 ? Integer.parseInt(a[7]) : 0;
		GrandExchangeOffer offer = new GrandExchangeOffer(Integer.parseInt(a[3]), state, Integer.parseInt(a[4]),
			Integer.parseInt(a[5]), sold, spent);
		client.getGrandExchangeOffers()[slot] = offer;
		boolean finished = state == GrandExchangeOfferState.BOUGHT || state == GrandExchangeOfferState.SOLD
			|| state == GrandExchangeOfferState.CANCELLED_BUY || state == GrandExchangeOfferState.CANCELLED_SELL;
		if (finished && sold > 0)
		{
			// The client's GE history: one trade per finished offer, oldest first.
			String saved = configManager.getRSProfileConfiguration("grandexchange", "tradeHistory");
			JsonArray history = saved == null ? new JsonArray() : JsonParser.parseString(saved).getAsJsonArray();
			JsonObject trade = new JsonObject();
			trade.addProperty("b", state == GrandExchangeOfferState.BOUGHT || state == GrandExchangeOfferState.CANCELLED_BUY);
			trade.addProperty("i", offer.getItemId());
			trade.addProperty("q", sold);
			trade.addProperty("p", spent / sold);
			trade.addProperty("t", System.currentTimeMillis());
			history.add(trade);
			configManager.setRSProfileConfiguration("grandexchange", "tradeHistory", history.toString());
		}
		eventBus.post(new GrandExchangeOfferChanged(slot, offer));
	}

	private void ge(String[] a)
	{
		// Read first, so a mistyped number changes nothing.
		int value = a.length == 1 ? 0 : Integer.parseInt(a[a.length - 1]);
		geOpen = true;
		client.getWidget(GE, 0).setHidden(false);
		for (int n = 0; n < 8; n++)
		{
			client.getWidget(GE, 7 + n).setHidden(false);
		}
		if (a.length == 1)
		{
			client.getWidget(GE, 26).setHidden(true);
			client.getWidget(GE, 15).setHidden(true);
			return;
		}
		client.getWidget(GE, 26).setHidden(false);
		client.getWidget(GE, 15).setHidden(false);
		if (a[1].equals("slot"))
		{
			client.getWidget(GE, 15).setItemId(-1);
			client.setVarbit(4439, value + 1);
			eventBus.post(new VarbitChanged(-1, 4439));
			return;
		}
		client.getWidget(GE, 15).setItemId(value);
		client.setVarp(1151, value);
		eventBus.post(new VarbitChanged(1151, -1));
	}

	private void close()
	{
		bankOpen = false;
		geOpen = false;
		for (int id : new int[] {12 << 16, DEPOSIT_BOX << 16, GE << 16, GE << 16 | 15, GE << 16 | 26})
		{
			client.getWidget(id).setHidden(true);
		}
		for (int n = 0; n < 8; n++)
		{
			client.getWidget(GE, 7 + n).setHidden(true);
		}
		client.setVarbit(4439, 0);
		client.setVarp(1151, 0);
	}

	private void menu(String[] a, String line)
	{
		String last = a[a.length - 1];
		String option = line.substring(4, line.lastIndexOf(last)).trim();
		int itemId = -1;
		int param1 = -1;
		if (last.startsWith("slot:"))
		{
			param1 = GE << 16 | (7 + Integer.parseInt(last.substring(5)));
		}
		else
		{
			itemId = Integer.parseInt(last);
		}
		client.newMenu();
		eventBus.post(new ClientTick());
		// RuneLite posts MenuEntryAdded for every entry the game adds. Here one event stands for
		// the whole menu, with a fixed target and either an item id or, for slot:2, 465 << 16 | 9
		// in actionParam1.
		eventBus.post(new MenuEntryAdded(option, "<col=ff9040>Item", itemId, param1));
		for (MenuEntry e : client.getMenu().getEntries())
		{
			print("[menu] " + strip(e.getOption()));
			if (e.getSubMenu() != null)
			{
				for (MenuEntry sub : e.getSubMenu().getEntries())
				{
					print("[menu]   " + strip(sub.getOption()));
				}
			}
		}
	}

	private void click(String text)
	{
		List<MenuEntry> all = new ArrayList<>();
		for (MenuEntry e : client.getMenu().getEntries())
		{
			all.add(e);
			if (e.getSubMenu() != null)
			{
				all.addAll(e.getSubMenu().getEntries());
			}
		}
		for (MenuEntry e : all)
		{
			if (strip(e.getOption()).equals(text))
			{
				e.getOnClick().accept(e);
				return;
			}
		}
		print("[?] no menu entry " + text);
	}

	private static String strip(String s)
	{
		return s.replaceAll("<[^>]*>", "");
	}

	private void buildWidgets()
	{
		client.addWidget(new Widget(GE << 16, new Rectangle(10, 10, 490, 300)));
		for (int n = 0; n < 8; n++)
		{
			client.addWidget(new Widget(GE << 16 | (7 + n), new Rectangle(20 + (n % 4) * 118, 40 + (n / 4) * 128, 112, 120)));
		}
		client.addWidget(new Widget(GE << 16 | 26, new Rectangle(10, 10, 490, 300)));
		client.addWidget(new Widget(GE << 16 | 15, new Rectangle(30, 50, 200, 100)));
		client.addWidget(new Widget(12 << 16, new Rectangle(10, 10, 490, 330)));
		client.addWidget(new Widget(DEPOSIT_BOX << 16, new Rectangle(60, 60, 380, 200)));
		client.addWidget(new Widget(WidgetItemOverlay.INVENTORY << 16, new Rectangle(555, 205, 190, 270)));
		client.addWidget(new Widget(GE_INVENTORY << 16, new Rectangle(555, 205, 190, 270)));
	}

	/** Draws one frame of the game canvas with every overlay, and returns the text they drew. */
	public List<String> frame() throws Exception
	{
		return clientThread.call(() ->
		{
			OverlayManager.takeDrawn();
			BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setFont(FontManager.getRunescapeSmallFont());
			g.setColor(new Color(62, 53, 41));
			g.fillRect(0, 0, WIDTH, HEIGHT);
			List<Object[]> items = drawGame(g);
			int left = 5;
			int right = 5;
			List<Overlay> overlays = new ArrayList<>(overlayManager.getOverlays());
			// RuneLite's overlay renderer lays overlays out by position and layer. Here only
			// TOP_LEFT and TOP_RIGHT stack, each lower by its height plus 4, and other positions
			// draw untranslated from the canvas corner.
			overlays.sort(Comparator.comparingDouble(Overlay::getPriority));
			for (Overlay o : overlays)
			{
				Graphics2D og = (Graphics2D) g.create();
				try
				{
					if (o instanceof WidgetItemOverlay)
					{
						WidgetItemOverlay w = (WidgetItemOverlay) o;
						for (Object[] it : items)
						{
							Widget widget = (Widget) it[0];
							if (w.getInterfaces().contains(widget.getId() >>> 16))
							{
								w.renderItemOverlay((Graphics2D) og.create(), (Integer) it[1], new WidgetItem((Rectangle) it[2], widget));
							}
						}
						continue;
					}
					int width = o instanceof OverlayPanel ? ((OverlayPanel) o).getPanelComponent().getPreferredSize().width : 0;
					if (o.getPosition() == OverlayPosition.TOP_LEFT)
					{
						og.translate(5, left);
					}
					else if (o.getPosition() == OverlayPosition.TOP_RIGHT)
					{
						og.translate(WIDTH - width - 5, right);
					}
					Dimension d = o.render(og);
					int h = d == null ? 0 : d.height + 4;
					left += o.getPosition() == OverlayPosition.TOP_LEFT ? h : 0;
					right += o.getPosition() == OverlayPosition.TOP_RIGHT ? h : 0;
				}
				finally
				{
					og.dispose();
				}
			}
			g.dispose();
			lastFrame = img;
			return OverlayManager.takeDrawn();
		});
	}

	/** The game: GE window and slots, bank, deposit box, inventory. Returns the drawn items. */
	private List<Object[]> drawGame(Graphics2D g)
	{
		List<Object[]> items = new ArrayList<>();
		ItemManager names = injector.getInstance(ItemManager.class);
		if (client.getGameState() != GameState.LOGGED_IN)
		{
			g.setColor(Color.WHITE);
			g.drawString("Login screen", 340, 250);
			return items;
		}
		box(g, client.getWidget(GE, 0), "Grand Exchange");
		for (int n = 0; n < 8; n++)
		{
			GrandExchangeOffer o = client.getGrandExchangeOffers()[n];
			box(g, client.getWidget(GE, 7 + n), o.getState() == GrandExchangeOfferState.EMPTY ? "Empty"
				: o.getState() + " " + names.getItemComposition(o.getItemId()).getName());
		}
		box(g, client.getWidget(GE, 26), "Offer");
		Widget setup = client.getWidget(GE, 15);
		box(g, setup, setup.getItemId() > 0 ? names.getItemComposition(setup.getItemId()).getName() : "Offer");
		box(g, client.getWidget(DEPOSIT_BOX, 0), "Deposit box");
		Widget bank = client.getWidget(12, 0);
		box(g, bank, "Bank");
		if (bankOpen)
		{
			grid(g, client.getItemContainer(InventoryID.BANK), bank, 8, items);
		}
		Widget inv = client.getWidget(geOpen ? GE_INVENTORY : WidgetItemOverlay.INVENTORY, 0);
		inv.setHidden(false);
		box(g, inv, "");
		grid(g, client.getItemContainer(InventoryID.INVENTORY), inv, 4, items);
		return items;
	}

	private static void box(Graphics2D g, Widget w, String label)
	{
		if (w.isHidden())
		{
			return;
		}
		Rectangle b = w.getBounds();
		g.setColor(new Color(40, 34, 26));
		g.fillRect(b.x, b.y, b.width, b.height);
		g.setColor(new Color(120, 100, 70));
		g.drawRect(b.x, b.y, b.width, b.height);
		g.setColor(new Color(255, 152, 31));
		g.drawString(label, b.x + 4, b.y + 14);
	}

	private void grid(Graphics2D g, ItemContainer c, Widget w, int cols, List<Object[]> items)
	{
		if (c == null)
		{
			return;
		}
		Rectangle b = w.getBounds();
		int i = 0;
		for (Item item : c.getItems())
		{
			Rectangle cell = new Rectangle(b.x + 6 + (i % cols) * 46, b.y + 22 + (i / cols) * 38, 36, 32);
			g.setColor(new Color(90, 80, 60));
			g.fillRect(cell.x, cell.y, cell.width, cell.height);
			g.setColor(Color.YELLOW);
			g.drawString(Integer.toString(item.getQuantity()), cell.x + 1, cell.y + 10);
			items.add(new Object[] {w, item.getId(), cell});
			i++;
		}
	}

	/** The last frame drawn. */
	public BufferedImage lastFrame()
	{
		return lastFrame;
	}

	private BufferedImage shot() throws Exception
	{
		frame();
		if (window == null)
		{
			return lastFrame;
		}
		BufferedImage img = new BufferedImage(window.getContentPane().getWidth(), window.getContentPane().getHeight(),
			BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> window.getContentPane().printAll(img.getGraphics()));
		return img;
	}

	private void showPanel(NavigationButton button)
	{
		SwingUtilities.invokeLater(() ->
		{
			if (sidebar == null)
			{
				return;
			}
			sidebar.removeAll();
			if (button != null)
			{
				sidebar.add(button.getPanel(), BorderLayout.CENTER);
			}
			sidebar.revalidate();
			sidebar.repaint();
		});
	}

	private void openWindow()
	{
		window = new JFrame("RuneLite (stand-in)");
		// No close handler is added, so the close button does nothing, while RuneLite's window
		// exits the client. Only "quit" or the end of input stops this host.
		window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		canvas = new JComponent()
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				g.drawImage(lastFrame, 0, 0, null);
			}
		};
		canvas.setPreferredSize(new Dimension(WIDTH, HEIGHT));
		sidebar = new JPanel(new BorderLayout());
		sidebar.setPreferredSize(new Dimension(242, HEIGHT));
		window.getContentPane().add(canvas, BorderLayout.CENTER);
		window.getContentPane().add(sidebar, BorderLayout.EAST);
		showPanel(clientToolbar.getOpen());
		window.pack();
		window.setVisible(true);
		// RuneLite redraws with every game frame. Here a Swing timer queues one frame on the
		// client thread every 200 ms.
		new javax.swing.Timer(200, e -> clientThread.invokeLater(() ->
		{
			try
			{
				frame();
			}
			catch (Exception ignored)
			{
				// The next frame tries again.
			}
			SwingUtilities.invokeLater(canvas::repaint);
		})).start();
	}
}
