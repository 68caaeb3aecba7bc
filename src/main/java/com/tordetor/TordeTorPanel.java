/*
 * Builds and updates a Swing sidebar panel for a RuneLite plugin: one vertical column inside a
 * scroll pane holding a header, connect, site and bank-view buttons, an item search, the watchlist
 * and search results, a wealth strip and several list sections. Callers push state through
 * showState, showMessage and showSnapshot, which post their work to the event dispatch thread, and
 * through showWatch, showSearch and the showItem methods, which change components directly. Each
 * list section is rebuilt by fillBoard into row cards, and reflowHosts reapplies the width cap
 * from columnWidth after every rebuild or resize. Clicks and typed searches go back out through
 * the callbacks given to the constructor.
 */
package com.tordetor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.runelite.client.game.ItemManager;
import net.runelite.client.ui.FontManager;
import net.runelite.client.ui.PluginPanel;
import net.runelite.client.util.AsyncBufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Sidebar dashboard: white ink on near-black, dividers not boxes. */
public class TordeTorPanel extends PluginPanel
{
	private static final Logger log = LoggerFactory.getLogger(TordeTorPanel.class);
	/**
	 * Palette shared by every builder below: BG fills the panel, viewport and row cards, CARD
	 * marks hovered rows, buttons, the search box and the item card, CARD_LINE draws borders and
	 * row dividers, and GAIN and LOSS colour signed figures.
	 */
	private static final Color BG = new Color(11, 11, 12);
	private static final Color CARD = new Color(17, 17, 19);
	private static final Color CARD_LINE = new Color(39, 39, 42);
	private static final Color INK = new Color(244, 244, 245);
	private static final Color GAIN = new Color(74, 222, 128);
	private static final Color LOSS = new Color(239, 68, 68);
	private static final Color MUTED = new Color(139, 139, 148);

	/**
	 * detail carries the latest showMessage text and sync the sync line from showSnapshot, both as
	 * wrapped HTML so fitWrapped can refit them when the width changes.
	 */
	private final JLabel title = plain(FontManager.getRunescapeBoldFont(), Accent.color());
	private final JLabel status = plain(FontManager.getRunescapeBoldFont(), Color.WHITE);
	private final JLabel sync = plain(FontManager.getRunescapeSmallFont(), MUTED);
	private final JLabel detail = plain(FontManager.getRunescapeSmallFont(), MUTED);

	/**
	 * Wealth and session values start as "-" until the first snapshot arrives; showSnapshot gives
	 * kpiNet the same text as kpiWealth.
	 */
	private final JLabel kpiWealth = kpiValue();
	private final JLabel kpiNet = kpiValue();
	private final JLabel kpiSession = kpiValue();
	private final JLabel kpiMeta = plain(FontManager.getRunescapeSmallFont(), MUTED);

	/**
	 * Hosts are vertical stacks that fillBoard, showItem and showItemPending empty and refill;
	 * fillBoard caps a host's width each time it fills it.
	 */
	private final JPanel searchHost = boardHost();
	// A picked item's full card, shown below the search results.
	private final JPanel itemHost = boardHost();
	/**
	 * Section headings are hidden and shown together with their host, so an empty section leaves
	 * no heading behind; searchCaption above the search box is never hidden.
	 */
	private final JLabel searchLabel = section("SEARCH");
	private final JLabel searchCaption = section("Search");
	private final JPanel watchHost = boardHost();
	private final JLabel watchLabel = section("WATCHLIST");
	private final JPanel bankHost = boardHost();
	private final JPanel liveHost = boardHost();
	private final JPanel fatHost = boardHost();
	private final JPanel dipHost = boardHost();
	private final JPanel flipHost = boardHost();
	private final JPanel histHost = boardHost();
	private final JLabel offersLabel = section("Offers");
	private final JLabel bestLabel = section("Best to sell");
	private final JLabel flipsLabel = section("Open flips");
	private final JLabel fillsLabel = section("Recent fills");
	private final JLabel dipsLabel = section("Dips");
	private final JLabel bankLabel = section("BANK HITS");

	/**
	 * The single column every section is stacked into; its maximum width comes from
	 * capColumnWidth.
	 */
	private final JPanel col = new JPanel();
	private final JButton connectBtn = new JButton();
	private final JButton siteBtn = new JButton("Open site");
	// Starts at "Off"; setBankView relabels it once a mode is picked.
	private final JButton bankBtn = new JButton("Bank view: Off");
	/**
	 * A no-op until onBankView(Runnable) supplies an action.
	 */
	private Runnable onBankView = () -> {};
	/**
	 * Written only inside the event-dispatch tasks of showState and showSnapshot; the connect
	 * button reads it to choose between onDisconnect and onConnect.
	 */
	private boolean linked;

	/**
	 * The first three callbacks are stored as given; onOpenItem, onSearch and onInspect are
	 * replaced with no-ops when passed null.
	 */
	private final Runnable onConnect;
	private final Runnable onDisconnect;
	private final Runnable onOpenSite;
	private final IntConsumer onOpenItem;
	private final Consumer<String> onSearch;
	private final IntConsumer onInspect;
	private final ItemManager itemManager;

	/**
	 * Builds the whole column once, in display order, then posts an unlinked state and an empty
	 * snapshot so every label and section starts filled.
	 */
	public TordeTorPanel(Runnable onConnect, Runnable onDisconnect, Runnable onOpenSite,
		IntConsumer onOpenItem, Consumer<String> onSearch,
		IntConsumer onInspect, ItemManager itemManager)
	{
		this.onConnect = onConnect;
		this.onDisconnect = onDisconnect;
		this.onOpenSite = onOpenSite;
		this.onOpenItem = onOpenItem == null ? id -> {} : onOpenItem;
		this.onSearch = onSearch == null ? q -> {} : onSearch;
		this.onInspect = onInspect == null ? id -> {} : onInspect;
		this.itemManager = itemManager;

		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(8, 8, 8, 8));
		setBackground(BG);
		setOpaque(true);

		// Keep the column at a readable width when the panel is resized.
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				capColumnWidth();
				reflowHosts();
			}
		});

		title.setText("Tordetor");
		title.setForeground(Accent.color());
		flat(connectBtn);
		connectBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
		connectBtn.addActionListener(e ->
		{
			// Contain bridge failures here and report them in the panel.
			try
			{
				(linked ? onDisconnect : onConnect).run();
			}
			catch (Throwable t)
			{
				log.error("Connect or disconnect failed", t);
				showMessage("Something went wrong - see error.log");
			}
		});
		flat(siteBtn);
		siteBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
		// A failing site callback becomes a note in the detail line; unlike the connect button, it
		// is not logged.
		siteBtn.addActionListener(e ->
		{
			try
			{
				onOpenSite.run();
			}
			catch (Throwable t)
			{
				showMessage("Could not open the site");
			}
		});
		// Connect and Open site share one row in equal halves; the row's width cap is taken once,
		// at construction, when the panel usually has no width yet, so the 225px fallback gives
		// 213.
		JPanel actions = new JPanel(
			new GridLayout(1, 2, 4, 0));
		actions.setOpaque(false);
		actions.setAlignmentX(LEFT_ALIGNMENT);
		actions.setMaximumSize(new Dimension(columnWidth(), 28));
		actions.add(connectBtn);
		actions.add(siteBtn);

		flat(bankBtn);
		bankBtn.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
		bankBtn.setToolTipText("In the bank: mark expensive stacks, or buys you can sell for more than you paid");
		// The button only runs onBankView; its label changes only when setBankView is called.
		bankBtn.addActionListener(e ->
		{
			try
			{
				onBankView.run();
			}
			catch (Throwable t)
			{
				showMessage("Could not change the bank view");
			}
		});
		bankBtn.setAlignmentX(LEFT_ALIGNMENT);

		// Two tiles: wealth and the session change.
		JPanel wealth = wealthStrip();

		col.setLayout(new BoxLayout(col, BoxLayout.Y_AXIS));
		col.setOpaque(false);
		col.setAlignmentX(LEFT_ALIGNMENT);
		capColumnWidth();
		// Overrides the bold font status got from plain with the small one.
		status.setFont(FontManager.getRunescapeSmallFont());

		stretch(title);
		stretch(status);
		stretch(sync);
		stretch(detail);
		stretch(kpiMeta);

		// An empty version is replaced by a space so the label still takes a line under the title.
		JLabel version = plain(FontManager.getRunescapeSmallFont(), MUTED);
		String v = PluginVersion.text();
		version.setText(v.isEmpty() ? " " : v);
		stretch(version);

		JPanel brand = new JPanel();
		brand.setLayout(new BoxLayout(brand, BoxLayout.Y_AXIS));
		brand.setOpaque(false);
		brand.add(title);
		brand.add(version);
		// Brand stack on the left and status on the right, capped at 36px tall so BoxLayout does
		// not stretch the header.
		JPanel head = new JPanel(new BorderLayout(8, 0));
		head.setOpaque(false);
		head.setAlignmentX(LEFT_ALIGNMENT);
		head.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
		head.add(brand, BorderLayout.WEST);
		head.add(status, BorderLayout.EAST);
		col.add(head);
		col.add(Box.createVerticalStrut(6));
		col.add(actions);
		col.add(Box.createVerticalStrut(4));
		col.add(bankBtn);
		col.add(Box.createVerticalStrut(6));
		col.add(status);
		col.add(sync);
		col.add(detail);

		// Item search, near the top of the column.
		final JTextField search = new JTextField();
		search.setFont(FontManager.getRunescapeSmallFont());
		search.setForeground(Color.WHITE);
		search.setOpaque(false);
		search.setBackground(CARD);
		search.setCaretColor(Color.WHITE);
		search.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(CARD_LINE), new EmptyBorder(4, 6, 4, 6)));
		search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
		search.setAlignmentX(LEFT_ALIGNMENT);
		search.setToolTipText("Find an item. Click a result to see buy, sell, and profit here.");
		final JLabel searchHint = plain(FontManager.getRunescapeSmallFont(), MUTED);
		searchHint.setText("Search items");
		searchHint.setBorder(new EmptyBorder(0, 8, 0, 0));
		stretch(searchHint);
		// The placeholder shows only when the field is empty and unfocused, rechecked on every
		// document change, including text set from code.
		search.getDocument().addDocumentListener(new DocumentListener()
		{
			private void sync()
			{
				searchHint.setVisible(search.getText().isEmpty() && !search.isFocusOwner());
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				sync();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				sync();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				sync();
			}
		});
		// Focus changes also drive the placeholder, since typing is not the only thing that
		// decides whether it should show.
		search.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				searchHint.setVisible(false);
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				searchHint.setVisible(search.getText().isEmpty());
			}
		});
		// Search as you type, after 250ms of quiet, so a fast typist triggers one search
		// rather than one per letter.
		final Timer searchTimer = new Timer(250,
			e -> onSearch.accept(search.getText()));
		// Single-shot: each edit restarts the countdown, so the callback gets the text as it
		// stands 250ms after the last edit, on the event dispatch thread; an edit that empties the
		// field still fires, with an empty string.
		searchTimer.setRepeats(false);
		search.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				searchTimer.restart();
			}

			public void removeUpdate(DocumentEvent e)
			{
				searchTimer.restart();
			}

			public void changedUpdate(DocumentEvent e)
			{
				searchTimer.restart();
			}
		});
		// Watchlist, search results and the item card start hidden; showWatch, showSearch and
		// showItem reveal them.
		searchLabel.setVisible(false);
		searchHost.setVisible(false);
		watchLabel.setVisible(false);
		watchHost.setVisible(false);
		itemHost.setVisible(false);
		col.add(Box.createVerticalStrut(8));
		col.add(searchCaption);
		// The hint label overlays the field as a placeholder.
		JPanel searchBox = new JPanel();
		searchBox.setLayout(new OverlayLayout(searchBox));
		searchBox.setOpaque(true);
		searchBox.setBackground(CARD);
		searchBox.setAlignmentX(LEFT_ALIGNMENT);
		searchBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
		search.setAlignmentX(LEFT_ALIGNMENT);
		search.setAlignmentY(CENTER_ALIGNMENT);
		searchHint.setAlignmentX(LEFT_ALIGNMENT);
		searchHint.setAlignmentY(CENTER_ALIGNMENT);
		// A press on the hint moves focus to the field, and focusGained then hides the hint.
		searchHint.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				search.requestFocusInWindow();
			}
		});
		// The field is not opaque, so the box's CARD background shows behind it.
		searchBox.add(search);
		searchBox.add(searchHint);
		col.add(searchBox);

		// The watchlist sits above the search results, and the picked item's card follows the
		// results.
		col.add(watchLabel);
		col.add(watchHost);
		col.add(Box.createVerticalStrut(4));

		col.add(searchLabel);
		col.add(searchHost);
		col.add(itemHost);

		col.add(Box.createVerticalStrut(8));
		col.add(wealth);
		col.add(Box.createVerticalStrut(2));
		col.add(kpiMeta);
		col.add(Box.createVerticalStrut(10));
		col.add(bestLabel);
		col.add(fatHost);
		col.add(Box.createVerticalStrut(8));
		col.add(dipsLabel);
		col.add(dipHost);
		col.add(Box.createVerticalStrut(8));
		col.add(bankLabel);
		col.add(bankHost);
		col.add(Box.createVerticalStrut(8));
		col.add(offersLabel);
		col.add(liveHost);
		col.add(Box.createVerticalStrut(8));
		col.add(flipsLabel);
		col.add(flipHost);
		col.add(Box.createVerticalStrut(8));
		col.add(fillsLabel);
		col.add(histHost);

		// Horizontal scrolling is off, so the column's width cap, not a scrollbar, keeps content
		// inside the sidebar.
		JScrollPane scroll = new JScrollPane(col);
		scroll.setBorder(null);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroll.getVerticalScrollBar().setUnitIncrement(64);
		// Scroll a fixed 72px per wheel notch, whether the pointer is over the panel,
		// the scroll pane or the column.
		MouseWheelListener wheel = e ->
		{
			// Rotation 2 moves 144px; setValue clamps to the bar's range, so scrolling past either
			// end just stops there.
			JScrollBar bar = scroll.getVerticalScrollBar();
			bar.setValue(bar.getValue() + e.getWheelRotation() * 72);
			e.consume();
		};
		scroll.addMouseWheelListener(wheel);
		col.addMouseWheelListener(wheel);
		addMouseWheelListener(wheel);
		// The viewport, pane and column all get BG, so no default grey shows around or under the
		// column.
		scroll.getViewport().setBackground(BG);
		scroll.setBackground(BG);
		col.setBackground(BG);
		col.setOpaque(true);
		add(scroll, BorderLayout.CENTER);

		// Both calls post to the event dispatch thread, so the first texts appear after the
		// constructor returns; an unlinked state with an empty message writes the Press Connect
		// hint.
		showState(false, "");
		showSnapshot(Snapshot.empty());
	}

	/** Explicit width so BoxLayout doesn't leave the column centered at full bleed. */
	private void capColumnWidth()
	{
		int w = columnWidth();
		col.setMaximumSize(new Dimension(w, Integer.MAX_VALUE));
	}

	private int columnWidth()
	{
		// Before layout, assume the stock sidebar width of about 225px.
		int outer = getWidth() > 40 ? getWidth() : 225;
		// Example: a 242px-wide panel gives 230, capped to 217; the 225 fallback gives 213; a
		// 100px panel gives 88, raised to the 160 floor.
		return Math.max(160, Math.min(217, outer - 12));
	}

	/** Text wrap width; keep only a tiny buffer so lines stay close to the column edges. */
	private int contentWidth()
	{
		// Example: a 213px column wraps text at 201px.
		return Math.max(140, columnWidth() - 12);
	}

	/** Two equal tiles: wealth and the session change. */
	private JPanel wealthStrip()
	{
		// A 40px-tall grid of two equal tiles 8px apart; its width is taken once from columnWidth
		// at construction, and reflowHosts does not touch it.
		JPanel strip = new JPanel(new GridLayout(1, 2, 8, 0));
		strip.setOpaque(false);
		strip.setAlignmentX(LEFT_ALIGNMENT);
		strip.setMaximumSize(new Dimension(columnWidth(), 40));
		strip.setPreferredSize(new Dimension(columnWidth(), 40));
		strip.add(kpiTile("WEALTH", kpiWealth));
		strip.add(kpiTile("SESSION", kpiSession));
		return strip;
	}

	/**
	 * Muted caption above the given value label; the value label is the caller's field, so later
	 * setText calls on it show up in the tile.
	 */
	private static JPanel kpiTile(String label, JLabel value)
	{
		JPanel tile = new JPanel();
		tile.setLayout(new BoxLayout(tile, BoxLayout.Y_AXIS));
		tile.setOpaque(false);
		tile.setBorder(new EmptyBorder(0, 0, 0, 0));
		JLabel lab = plain(FontManager.getRunescapeSmallFont(), MUTED);
		lab.setText(label);
		lab.setAlignmentX(LEFT_ALIGNMENT);
		value.setAlignmentX(LEFT_ALIGNMENT);
		tile.add(lab);
		tile.add(value);
		return tile;
	}

	/** Sets the action run when the bank-view button is clicked. */
	public void onBankView(Runnable action)
	{
		// Null becomes a no-op, so the button's click handler never has to check.
		onBankView = action == null ? () -> {} : action;
	}

	/** Shows the active bank-view mode on its button so the click visibly did something. */
	public void setBankView(String label)
	{
		// The prefix here is "Bank: ", not the "Bank view: " of the starting text.
		bankBtn.setText("Bank: " + label);
	}

	/**
	 * Shared look for every button in the panel: no focus ring, CARD fill, INK text, and a thin
	 * CARD_LINE border with inner padding.
	 */
	private static void flat(JButton b)
	{
		b.setFocusPainted(false);
		b.setOpaque(true);
		b.setBackground(CARD);
		b.setForeground(INK);
		b.setFont(FontManager.getRunescapeSmallFont());
		b.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(CARD_LINE), new EmptyBorder(3, 8, 3, 8)));
	}

	private static JLabel kpiValue()
	{
		JLabel l = plain(FontManager.getRunescapeBoldFont(), Color.WHITE);
		l.setText("-");
		return l;
	}

	/**
	 * Empty vertical stack used for every board; transparent so the column's BG shows through, and
	 * left-aligned to line up with the labels.
	 */
	private static JPanel boardHost()
	{
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);
		p.setAlignmentX(LEFT_ALIGNMENT);
		return p;
	}

	/**
	 * BoxLayout lines children up by their alignment, so every child must be left-aligned for all
	 * of them to start at the column's left edge.
	 */
	private void stretch(JLabel l)
	{
		l.setAlignmentX(LEFT_ALIGNMENT);
	}

	/**
	 * Escaping stops a '<' or '&' in item names or messages from being read as markup by the
	 * label's HTML renderer.
	 */
	private String wrap(String text)
	{
		// HTML body at the content width so the label wraps; the text goes through
		// HudText.ascii and is escaped first.
		return "<html><body style='width:" + contentWidth() + "px'>"
			+ escape(HudText.ascii(text)) + "</body></html>";
	}

	/** Caps every host and card at the current column width and refits wrapped labels. */
	private void reflowHosts()
	{
		// Only direct JPanel children of a host (row cards and the item card) are capped here, at
		// least 36px tall; notes and struts keep their own sizes. watchHost is not in this list,
		// and fillBoard caps it when it fills it.
		capColumnWidth();
		int w = columnWidth();
		for (JPanel host : new JPanel[] {searchHost, itemHost, liveHost, bankHost, fatHost,
			dipHost, flipHost, histHost})
		{
			host.setMaximumSize(new Dimension(w, Integer.MAX_VALUE));
			for (Component c : host.getComponents())
			{
				if (c instanceof JPanel)
				{
					int h = Math.max(36, c.getPreferredSize().height);
					c.setMaximumSize(new Dimension(w, h));
				}
			}
		}
		// Wrapped labels report their height for the old width; refit them to the new one.
		fitWrapped(detail);
		fitWrapped(kpiMeta);
		fitWrapped(sync);
		revalidate();
	}

	/** Re-measure a label whose text is an HTML wrap at the current width. */
	private void fitWrapped(JLabel l)
	{
		String raw = l.getText();
		// Plain text, including the single space used for empty labels, is left as it is.
		if (raw == null || !raw.startsWith("<html>"))
		{
			return;
		}
		// Unescape &amp; last. If it went first, an original "&lt;" (stored as "&amp;lt;") would
		// become "&lt;" and then "<". The tag strip also drops the width-bearing body tag, so wrap
		// can set the current width.
		String plain = raw.replaceAll("<[^>]+>", "")
			.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		// wrap escapes the text again and uses the new contentWidth; clearing the preferred size
		// first makes getPreferredSize measure the fresh HTML instead of returning a fixed value.
		l.setText(wrap(plain));
		l.setPreferredSize(null);
		Dimension pref = l.getPreferredSize();
		// Maximum height is the measured height plus 2, at least 16, so BoxLayout does not stretch
		// the label taller than its wrapped text.
		l.setMaximumSize(new Dimension(Integer.MAX_VALUE, Math.max(16, pref.height + 2)));
	}

	/**
	 * Top vertical alignment keeps text at the top when a label gets more height than its text
	 * needs.
	 */
	private static JLabel plain(Font font, Color color)
	{
		JLabel l = new JLabel();
		l.setFont(font);
		l.setForeground(color);
		l.setAlignmentX(LEFT_ALIGNMENT);
		l.setVerticalAlignment(JLabel.TOP);
		return l;
	}

	private static JLabel section(String text)
	{
		JLabel l = plain(FontManager.getRunescapeSmallFont(), MUTED);
		l.setText(text);
		l.setAlignmentX(LEFT_ALIGNMENT);
		return l;
	}

	/**
	 * Posts to the event dispatch thread, so any thread may call it. A non-empty message always
	 * replaces the detail line; with no message, an unlinked state writes the connect hint and a
	 * linked state leaves the detail line as it was.
	 */
	public void showState(boolean isLinked, String message)
	{
		SwingUtilities.invokeLater(() ->
		{
			linked = isLinked;
			status.setText(isLinked ? "Connected" : "Not connected");
			title.setForeground(Accent.color());
			status.setForeground(isLinked ? INK : MUTED);
			connectBtn.setText(isLinked ? "Disconnect" : "Connect");
			if (message != null && !message.isEmpty())
			{
				showMessage(message);
			}
			else if (!isLinked)
			{
				showMessage("Press Connect, then log into OSRS.");
			}
		});
	}

	/**
	 * Runs on the event dispatch thread. A null or empty message leaves a single space so the
	 * detail line keeps its height, and fitWrapped returns at once on that non-HTML text.
	 */
	public void showMessage(String message)
	{
		SwingUtilities.invokeLater(() ->
		{
			String text = HudText.ascii(message == null ? "" : message);
			detail.setText(text.isEmpty() ? " " : wrap(text));
			fitWrapped(detail);
		});
	}

	/**
	 * Null is read as an empty snapshot before posting; the value is copied into the final local s
	 * because a lambda can only capture effectively final variables, and snap is reassigned.
	 */
	public void showSnapshot(Snapshot snap)
	{
		if (snap == null)
		{
			snap = Snapshot.empty();
		}
		Snapshot s = snap;
		SwingUtilities.invokeLater(() ->
		{
			linked = s.linked;
			status.setText(s.linked
				? ((s.loggedIn ? "Connected · in game" : "Connected · log in"))
				: "Not connected");
			title.setForeground(Accent.color());
			status.setForeground(s.linked ? INK : MUTED);
			connectBtn.setText(s.linked ? "Disconnect" : "Connect");
			// Priority: unlinked shows nothing, then the log-in prompt, then "Syncing...", then
			// any status text; an empty line is hidden and holds a single space.
			String syncLine;
			if (!s.linked)
			{
				syncLine = "";
			}
			else if (!s.loggedIn)
			{
				syncLine = "Log into OSRS to sync";
			}
			else if (s.syncing)
			{
				syncLine = "Syncing...";
			}
			else if (s.syncStatus != null && !s.syncStatus.isEmpty())
			{
				syncLine = HudText.ascii(s.syncStatus);
			}
			else
			{
				syncLine = "";
			}
			sync.setText(syncLine.isEmpty() ? " " : wrap(syncLine));
			sync.setVisible(!syncLine.isEmpty());
			fitWrapped(sync);

			// Cash only: bag gp plus bank gp once the bank has been seen. Example: 1,200 in the
			// bag and 50,000 banked but not yet seen gives 1,200.
			long spendable = s.inventoryGp + (s.bankSeen ? s.bankGp : 0L);
			NetWorth nw = s.netWorth;
			// Snapshot's constructor replaces a null netWorth with NetWorth.empty(), so for
			// snapshots built through it the showNetWorth flag alone picks the branch.
			boolean showWorth = s.showNetWorth && nw != null;
			if (showWorth)
			{
				// Net worth total, with the session change since it was armed.
				kpiWealth.setText(PriceFormat.gpCompact(nw.totalGp));
				kpiWealth.setForeground(INK);
				kpiNet.setText(PriceFormat.gpCompact(nw.totalGp));
				if (nw.sessionArmed)
				{
					// Example: a delta of 1500 gets a leading "+" and GAIN; 0 shows unsigned but
					// still in GAIN; -300 relies on gpCompact for its sign and shows in LOSS.
					long d = nw.sessionDeltaGp;
					kpiSession.setText((d > 0 ? "+" : "") + PriceFormat.gpCompact(d));
					kpiSession.setForeground(d >= 0 ? GAIN : LOSS);
				}
				else
				{
					kpiSession.setText("-");
					kpiSession.setForeground(MUTED);
				}
				// The meta line breaks the total down by where it came from.
				StringBuilder meta = new StringBuilder();
				meta.append("bag ").append(PriceFormat.gpCompact(s.inventoryGp));
				if (s.bankSeen)
				{
					meta.append(" · bank ").append(PriceFormat.gpCompact(s.bankGp));
				}
				else
				{
					meta.append(" · open bank once");
				}
				// Item value counts carried and worn items, and banked items only once they have
				// been seen.
				meta.append(" · items ").append(PriceFormat.gpCompact(
					nw.invItemsGp + nw.wornGp + (nw.bankItemsSeen ? nw.bankItemsGp : 0L)));
				if (!nw.bankCounted)
				{
					meta.append(" · bank left out");
				}
				meta.append(" · offers ").append(PriceFormat.gpCompact(nw.offersGp));
				kpiMeta.setText(wrap(meta.toString()));
			}
			else
			{
				kpiWealth.setText(PriceFormat.gpCompact(spendable));
				kpiWealth.setForeground(INK);
				kpiNet.setText(PriceFormat.gpCompact(spendable));
				kpiSession.setText("-");
				kpiSession.setForeground(MUTED);
				kpiMeta.setText(wrap(s.bankSeen
					? "Bank " + PriceFormat.gpCompact(s.bankGp)
					: "Open bank once for full total"));
			}
			fitWrapped(kpiMeta);

			// The bank board's empty text depends on whether the player is linked and whether bank
			// items have been scanned.
			String bankEmpty = !s.linked ? "connect first"
				: (s.bankItemsSeen ? "no board items in bank" : "open bank to scan");
			fillBoard(liveHost, s.liveLines, s.linked
				? (s.loggedIn ? "No offers open" : "Log in") : "Connect first");
			// Section headers show only when there is something under them.
			boolean hasBest = s.loadingBoard || (s.fatLines != null && !s.fatLines.isEmpty());
			bestLabel.setVisible(hasBest);
			fatHost.setVisible(hasBest);
			boolean hasDips = s.loadingBoard || (s.dipLines != null && !s.dipLines.isEmpty());
			dipsLabel.setVisible(hasDips);
			dipHost.setVisible(hasDips);
			boolean hasBank = s.loadingBoard || (s.bankLines != null && !s.bankLines.isEmpty());
			bankLabel.setVisible(hasBank);
			bankHost.setVisible(hasBank);
			boolean hasFlips = s.loadingFlips || (s.flipLines != null && !s.flipLines.isEmpty());
			flipsLabel.setVisible(hasFlips);
			flipHost.setVisible(hasFlips);
			// Fills have no loading flag, so their heading only shows with data.
			boolean hasFills = s.historyLines != null && !s.historyLines.isEmpty();
			fillsLabel.setVisible(hasFills);
			histHost.setVisible(hasFills);
			// While a board loads it gets one placeholder line with item id 0, so its card has no
			// icon, no click and no menu.
			fillBoard(bankHost, s.loadingBoard
				? Collections.singletonList(BoardLine.of(0, "loading...", "", ""))
				: s.bankLines, bankEmpty);
			fillBoard(fatHost, s.loadingBoard
				? Collections.singletonList(BoardLine.of(0, "loading...", "", ""))
				: s.fatLines, s.linked ? "Nothing sells in the next 15 minutes." : "connect first");
			fillBoard(dipHost, s.loadingBoard
				? Collections.singletonList(BoardLine.of(0, "loading...", "", ""))
				: s.dipLines, s.linked ? "none yet" : "connect first");
			fillBoard(flipHost, s.loadingFlips
				? Collections.singletonList(BoardLine.of(0, "loading...", "", ""))
				: s.flipLines, "no open flips");
			fillBoard(histHost, s.historyLines, "no recent fills");
			// Refits every host and wrapped label at the current width once all boards are
			// rebuilt.
			reflowHosts();
		});
	}

	/** Shows the watchlist, or hides it when there are no lines and no empty message. */
	void showWatch(List<BoardLine> lines, String empty)
	{
		// Unlike showState and showSnapshot, this runs directly rather than through invokeLater,
		// so, like other Swing updates, it should be called on the event dispatch thread.
		boolean has = (lines != null && !lines.isEmpty())
			|| (empty != null && !empty.isEmpty());
		watchLabel.setVisible(has);
		watchHost.setVisible(has);
		if (has)
		{
			// openable is true, so a click on a watch row calls onInspect instead of opening the
			// site.
			fillBoard(watchHost, lines, empty, true);
		}
		reflowHosts();
	}

	/**
	 * Same visibility rule as showWatch; hiding the results also drops any open item card, so a
	 * cleared search leaves nothing below the box.
	 */
	void showSearch(List<BoardLine> lines, String empty)
	{
		boolean has = (lines != null && !lines.isEmpty()) || (empty != null && !empty.isEmpty());
		searchLabel.setVisible(has);
		searchHost.setVisible(has);
		if (!has)
		{
			clearItem();
		}
		if (has)
		{
			// Clicking a result shows that item's card here.
			fillBoard(searchHost, lines, empty, true);
		}
		reflowHosts();
	}

	/** Put a loading line where a picked row's card will go. */
	void showItemPending()
	{
		// Swaps the item card for a loading line; showItem later replaces it, since it also starts
		// with removeAll.
		itemHost.removeAll();
		itemHost.setVisible(true);
		JLabel loading = plain(FontManager.getRunescapeSmallFont(), MUTED);
		loading.setText("Loading item…");
		stretch(loading);
		itemHost.add(loading);
		itemHost.revalidate();
		itemHost.repaint();
		reflowHosts();
	}

	/** What the item card needs beyond the quote: the 24h price line, the player's own
	 *  stock and offers, and the watch state with its toggle. */
	static final class ItemExtras
	{
		final List<Long> spark;
		final long bag;
		final long bank;
		final boolean bankSeen;
		final List<String> offers;
		final Boolean watched;
		final Runnable toggleWatch;

		ItemExtras(List<Long> spark, long bag, long bank, boolean bankSeen,
			List<String> offers, Boolean watched, Runnable toggleWatch)
		{
			// Null lists become empty ones so itemCard can size and loop over them without checks;
			// watched stays nullable, and a null there, or a null toggleWatch, leaves out the
			// watch button.
			this.spark = spark == null ? Collections.emptyList() : spark;
			this.bag = bag;
			this.bank = bank;
			this.bankSeen = bankSeen;
			this.offers = offers == null ? Collections.emptyList() : offers;
			this.watched = watched;
			this.toggleWatch = toggleWatch;
		}
	}

	/** Show one item's quote; a null quote shows a note instead. */
	void showItem(TordeTorApi.ItemQuote q)
	{
		// Both short overloads pass null down, so the card shows the buy price and has no YOURS
		// block and no watch button.
		showItem(q, null);
	}

	/** Show one item's quote against the price paid each, when known. */
	void showItem(TordeTorApi.ItemQuote q, Long paid)
	{
		showItem(q, paid, null);
	}

	/**
	 * Always replaces the item card and makes it visible; a null quote shows a note instead of a
	 * card, so itemCard never sees null.
	 */
	void showItem(TordeTorApi.ItemQuote q, Long paid,
		ItemExtras extras)
	{
		itemHost.removeAll();
		itemHost.setVisible(true);
		itemHost.add(q == null ? note("No quote for that item.") : itemCard(q, paid, extras));
		itemHost.revalidate();
		itemHost.repaint();
		reflowHosts();
	}

	/**
	 * Hides and empties the card without repainting or reflowing; the Close button follows it with
	 * reflowHosts.
	 */
	void clearItem()
	{
		itemHost.removeAll();
		itemHost.setVisible(false);
		itemHost.revalidate();
	}

	private void fillBoard(JPanel host, List<BoardLine> lines, String empty)
	{
		fillBoard(host, lines, empty, false);
	}

	/**
	 * Rebuilds the host from scratch: the empty message as a note when there are no lines, else
	 * one row card per line with a 4px gap after each, the last one included.
	 */
	private void fillBoard(JPanel host, List<BoardLine> lines, String empty, boolean openable)
	{
		host.removeAll();
		int w = columnWidth();
		host.setMaximumSize(new Dimension(w, Integer.MAX_VALUE));
		if (lines == null || lines.isEmpty())
		{
			host.add(note(empty));
		}
		else
		{
			for (BoardLine line : lines)
			{
				host.add(rowCard(line, openable));
				host.add(Box.createVerticalStrut(4));
			}
		}
		host.revalidate();
		host.repaint();
	}

	/**
	 * Wrapped, muted label used for empty states and for the no-quote case.
	 */
	private JLabel note(String text)
	{
		JLabel l = plain(FontManager.getRunescapeSmallFont(), MUTED);
		l.setText(wrap(text));
		stretch(l);
		fitWrapped(l);
		return l;
	}

	/**
	 * One readable block per row: name as the heading, then a short line per fact.
	 */
	private JPanel rowCard(BoardLine line, boolean openable)
	{
		// A null line still renders a card named "?" with no icon and no click. BoardRow splits
		// the row into name, middle and total; the middle or total line is left out when empty,
		// and the total's first character picks its colour through rowAccent.
		int w = columnWidth();
		JPanel card = new JPanel(new BorderLayout(6, 0));
		card.setBackground(BG);
		card.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(0, 0, 1, 0, CARD_LINE),
			new EmptyBorder(4, 2, 4, 2)));
		card.setAlignmentX(LEFT_ALIGNMENT);

		int itemId = (line == null ? 0 : line.itemId);
		card.add(iconLabel(itemId), BorderLayout.WEST);

		String name = line == null ? "?" : BoardRow.name(line.row);
		String mid = line == null ? "" : BoardRow.mid(line.row);
		String total = line == null ? "" : BoardRow.total(line.row);

		JPanel text = new JPanel();
		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		text.setOpaque(false);
		JLabel nameLbl = plain(FontManager.getRunescapeBoldFont(), INK);
		nameLbl.setText(wrap(name));
		fitWrapped(nameLbl);
		text.add(nameLbl);

		if (!mid.isEmpty())
		{
			JLabel priceLbl = plain(FontManager.getRunescapeSmallFont(), INK);
			priceLbl.setText(wrap(mid));
			fitWrapped(priceLbl);
			text.add(priceLbl);
		}
		if (!total.isEmpty())
		{
			JLabel extraLbl = plain(FontManager.getRunescapeSmallFont(), rowAccent(total));
			extraLbl.setText(wrap(total));
			fitWrapped(extraLbl);
			text.add(extraLbl);
		}
		card.add(text, BorderLayout.CENTER);

		// Text height plus 12, at least 36, fixed as both preferred and maximum so BoxLayout
		// neither grows nor shrinks the card; a name and two fact lines measuring 42px give 54.
		int h = Math.max(36, text.getPreferredSize().height + 12);
		card.setMaximumSize(new Dimension(w, h));
		card.setPreferredSize(new Dimension(w, h));

		// Only real items, with an id above zero, get the hand cursor, the Open on Tordetor menu
		// and click handling.
		if (itemId > 0)
		{
			card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			card.setToolTipText(openable
				? "Show this item here" : "Open on Tordetor");
			JPopupMenu menu = new JPopupMenu();
			JMenuItem open = new JMenuItem("Open on Tordetor");
			open.addActionListener(e -> openItem(itemId));
			menu.add(open);
			card.setComponentPopupMenu(menu);
			// Clicking a row inspects or opens its item. Rows are nested components, so
			// this is wired through their subtree or a click on the name misses the card.
			MouseAdapter click = new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// Single left clicks only: the second event of a double click has a click
					// count of 2 and is ignored, so the action does not run twice.
					if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1)
					{
						if (openable)
						{
							onInspect.accept(itemId);
						}
						else
						{
							openItem(itemId);
						}
					}
				}

				@Override
				public void mouseEntered(MouseEvent e)
				{
					// The same adapter is on every child too, so moving onto a child label
					// re-tints the card through that child's mouseEntered.
					card.setBackground(CARD);
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
					card.setBackground(BG);
				}
			};
			wireClick(card, click);
		}
		return card;
	}

	/**
	 * Full item card in one column: icon and name, one stat line per fact, then buttons.
	 */
	private JPanel itemCard(TordeTorApi.ItemQuote q, Long paid,
		ItemExtras extras)
	{
		// Builds the card top to bottom: name, optional 24h spark and range, buy or paid, sell,
		// kept and tax, profit lines, alch, cash, analytics, volume, hints, the player's YOURS
		// block, then buttons.
		int w = columnWidth();
		JPanel card = new JPanel(new BorderLayout(6, 0));
		card.setBackground(CARD);
		card.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(CARD_LINE),
			new EmptyBorder(6, 6, 6, 6)));
		card.setAlignmentX(LEFT_ALIGNMENT);
		card.add(iconLabel(q.getId()), BorderLayout.WEST);

		JPanel text = new JPanel();
		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		text.setOpaque(false);
		// A null or empty name falls back to "Item".
		String name = q.getName() != null && !q.getName().isEmpty() ? q.getName() : "Item";
		JLabel nameLbl = plain(FontManager.getRunescapeBoldFont(), INK);
		nameLbl.setText(wrap(name));
		fitWrapped(nameLbl);
		text.add(nameLbl);

		if (extras != null && extras.spark.size() >= 2)
		{
			text.add(Box.createVerticalStrut(3));
			// The spark is 54px narrower than the column, leaving room beside the 32px icon; a
			// 217px column gives 163.
			text.add(new Spark(extras.spark, w - 54, 30));
			// The shape needs its span in words or it is an anonymous wobble.
			long lo = Long.MAX_VALUE;
			long hi = 0;
			for (Long p : extras.spark)
			{
				if (p != null && p > 0)
				{
					lo = Math.min(lo, p);
					hi = Math.max(hi, p);
				}
			}
			if (hi > 0)
			{
				text.add(line("24h", PriceFormat.gp(lo) + " to " + PriceFormat.gp(hi), MUTED));
			}
			text.add(Box.createVerticalStrut(3));
		}

		// The price paid, when known, stands in for the buy price.
		long cost = paid != null && paid > 0 ? paid : q.getBuy();
		if (paid != null && paid > 0)
		{
			text.add(line("Paid", PriceFormat.gp(paid), INK));
		}
		else
		{
			text.add(line("Buy", PriceFormat.gp(q.getBuy()), INK));
		}
		text.add(line("Sell", PriceFormat.gp(q.getSell()), INK));
		// What you keep after tax, then the tax itself read off that.
		long kept = q.getAfterTaxSell() > 0 ? q.getAfterTaxSell() : FocusCopy.kept(q.getSell());
		if (kept > 0)
		{
			text.add(line("You keep", PriceFormat.gp(kept), INK));
		}
		// Example: sell 1000 with an after-tax price of 980 gives kept 980 and tax 20; when kept
		// is not below sell, the tax comes from FocusCopy.taxGp on the sell price.
		long tax = q.getSell() > kept ? q.getSell() - kept : FocusCopy.taxGp(q.getSell());
		if (tax > 0)
		{
			text.add(line("Tax", PriceFormat.gp(tax), MUTED));
		}
		// Profit per item, cost against the sell price.
		long each = FocusCopy.eachProfit(cost, q.getSell());
		// Long.MIN_VALUE marks that there is no profit figure; it also hides the quantity lines
		// below.
		if (each != Long.MIN_VALUE)
		{
			String sign = each > 0 ? "+" : "";
			text.add(line("After sell", sign + PriceFormat.gp(each) + " each",
				each >= 0 ? GAIN : LOSS));
		}
		// High Alch against the sell price.
		if (q.getHighalch() != null && q.getHighalch() > 0)
		{
			// Alch shows as a gain only when the quote's alch margin is positive; otherwise the
			// plain alch value is shown with a note that selling is better.
			Long margin = q.getAlchBeatsSell();
			if (margin != null && margin > 0)
			{
				text.add(line("Alch", "+" + PriceFormat.gp(margin) + " vs sell", GAIN));
			}
			else
			{
				text.add(line("Alch", PriceFormat.gp(q.getHighalch()) + " · sell is better",
					MUTED));
			}
		}
		// Profit at 10, 100 and a full buy limit.
		if (each != Long.MIN_VALUE)
		{
			// Example: a profit of 25 each gives totals of 250 and 2500, each with a leading "+"
			// in GAIN; a profit of zero is unsigned but still GAIN.
			text.add(line("×10", signedQty(each, 10), each >= 0 ? GAIN : LOSS));
			text.add(line("×100", signedQty(each, 100), each >= 0 ? GAIN : LOSS));
			if (q.getLimit() > 0)
			{
				text.add(line("Full limit", signedQty(each, q.getLimit()),
					each >= 0 ? GAIN : LOSS));
			}
		}
		// Cash needed to buy a full limit.
		if (q.getLimit() > 0 && q.getBuy() > 0)
		{
			// Cash uses the quote's buy price even when a paid price was given.
			text.add(line("Cash", PriceFormat.gp(q.getBuy() * q.getLimit()), INK));
		}
		TordeTorApi.Analytics az = q.getAnalytics();
		if (az != null)
		{
			if (az.getExpectedGpPerHour() != null && az.getExpectedGpPerHour() > 0)
			{
				text.add(line("Per hour", "+" + PriceFormat.gp(az.getExpectedGpPerHour()), GAIN));
			}
			// Fill chance as a count out of ten.
			int in10 = FocusCopy.in10(az.getFillProb());
			// A negative value from in10 means there is no figure; 5 in 10 and above is coloured
			// as a gain.
			if (in10 >= 0)
			{
				text.add(line("Round fill", in10 + " in 10",
					in10 >= 5 ? GAIN : MUTED));
			}
			// Above usual is a bad time to buy, below usual a good one.
			String today = FocusCopy.priceToday(az.getZScore24h());
			if (!today.isEmpty())
			{
				text.add(line("Today", today,
					"Above usual".equals(today) ? LOSS : "Below usual".equals(today) ? GAIN : MUTED));
			}
		}
		if (q.getVolume() > 0)
		{
			text.add(line("Volume", PriceFormat.gp(q.getVolume()) + " / 5m", INK));
		}
		if (az != null && az.getMarket() != null && az.getMarket().getHint() != null
			&& !az.getMarket().getHint().isEmpty())
		{
			text.add(line("Market", az.getMarket().getHint(), MUTED));
		}
		if (az != null && az.getAnomaly() != null && az.getAnomaly().getHint() != null
			&& !az.getAnomaly().getHint().isEmpty())
		{
			text.add(line("Watch out", az.getAnomaly().getHint(), LOSS));
		}
		// The YOURS block appears when anything is held, any offers exist, or the bank has not
		// been seen, so the open-your-bank reminder can show even with nothing held.
		if (extras != null)
		{
			long held = extras.bag + extras.bank;
			if (held > 0 || !extras.offers.isEmpty() || !extras.bankSeen)
			{
				text.add(Box.createVerticalStrut(4));
				// Heading over the player's own lines, only when there are some.
				JLabel yours = plain(FontManager.getRunescapeSmallFont(), Accent.color());
				yours.setText("YOURS");
				text.add(yours);
				if (held > 0)
				{
					text.add(line("You have", PriceFormat.gp(held) + " (bag "
						+ PriceFormat.gp(extras.bag) + " · bank " + PriceFormat.gp(extras.bank) + ")", INK));
					// What the stack sells for net of tax: the quote's after-tax price,
					// else a local estimate.
					long afterTax = q.getAfterTaxSell() > 0 ? q.getAfterTaxSell()
						: BankView.afterTax(q.getSell());
					if (afterTax > 0)
					{
						text.add(line("Sells for",
							BankView.compact(afterTax * held) + " after tax", GAIN));
					}
					if (paid != null && paid > 0 && afterTax > 0)
					{
						// What you keep against what you paid, for the whole stack.
						long net = (afterTax - paid) * held;
						text.add(line("Vs paid",
							(net > 0 ? "+" : "") + BankView.compact(net),
							net >= 0 ? GAIN : LOSS));
					}
				}
				for (String offer : extras.offers)
				{
					text.add(line("On the GE", offer, INK));
				}
				if (!extras.bankSeen)
				{
					text.add(line("", "Open your bank once to count it", MUTED));
				}
			}
		}
		// Buttons in a two-column grid.
		JPanel buttons = new JPanel(
			new GridLayout(0, 2, 4, 4));
		buttons.setOpaque(false);
		buttons.setAlignmentX(LEFT_ALIGNMENT);
		if (extras != null && extras.watched != null && extras.toggleWatch != null)
		{
			JButton watch = new JButton(
				extras.watched ? "Unwatch" : "Watch");
			flat(watch);
			watch.addActionListener(e ->
			{
				extras.toggleWatch.run();
				// The label flips from the button's own current text, not from the stored watch
				// state.
				watch.setText("Watch".equals(watch.getText()) ? "Unwatch" : "Watch");
			});
			buttons.add(watch);
		}
		JButton open = new JButton("Open on site");
		flat(open);
		open.addActionListener(e -> openItem(q.getId()));
		buttons.add(open);
		JButton close = new JButton("Close");
		flat(close);
		close.addActionListener(e ->
		{
			clearItem();
			reflowHosts();
		});
		buttons.add(close);
		// Rows are count / 2 rounded up, as the zero-row GridLayout fills two per row: three
		// buttons give 2 rows and a 56px cap, two buttons give one row and 28px.
		int btns = (buttons.getComponentCount() + 1) / 2;
		buttons.setMaximumSize(new Dimension(w, btns * 28));
		text.add(Box.createVerticalStrut(6));
		text.add(buttons);
		card.add(text, BorderLayout.CENTER);

		// Text stack plus 16, at least 88, fixed as both preferred and maximum height.
		int h = Math.max(88, text.getPreferredSize().height + 16);
		card.setMaximumSize(new Dimension(w, h));
		card.setPreferredSize(new Dimension(w, h));
		return card;
	}

	/**
	 * The 24h price line as a sparkline, green when it ends at or above where it started.
	 */
	private static final class Spark extends JComponent
	{
		/**
		 * Holds the caller's list as given; each paint scans it afresh.
		 */
		private final List<Long> points;

		/**
		 * Preferred and maximum size are both fixed; the width is at least 40px.
		 */
		Spark(List<Long> points, int width, int height)
		{
			this.points = points;
			Dimension d = new Dimension(Math.max(40, width), height);
			setPreferredSize(d);
			setMaximumSize(d);
			setAlignmentX(LEFT_ALIGNMENT);
		}

		@Override
		protected void paintComponent(Graphics g)
		{
			// Nulls and non-positive values are skipped both in this range scan and in the
			// drawing, so gaps close up instead of dropping to zero.
			long lo = Long.MAX_VALUE;
			long hi = Long.MIN_VALUE;
			int n = 0;
			for (Long p : points)
			{
				if (p != null && p > 0)
				{
					lo = Math.min(lo, p);
					hi = Math.max(hi, p);
					n++;
				}
			}
			// With fewer than two usable points, n - 1 in the x step would be zero, so nothing is
			// drawn.
			if (n < 2)
			{
				return;
			}
			// Drawing on a copy of the Graphics, disposed at the end, leaves the caller's stroke,
			// colour and hints untouched.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
			int wd = getWidth() - 2;
			int ht = getHeight() - 4;
			// span is at least 1, so a flat series divides by 1 and draws along the bottom.
			double span = Math.max(1, (double) (hi - lo));
			Path2D.Double path = new Path2D.Double();
			int i = 0;
			long last = lo;
			for (Long raw : points)
			{
				if (raw == null || raw <= 0)
				{
					continue;
				}
				// Points are spread evenly by index, not by time. Example: height 30 gives ht 26;
				// with lo 100 and hi 200, a point at 150 sits at y = 2 + 26 - 13 = 15, and hi
				// reaches the top at y = 2.
				double x = 1 + (wd * (double) i) / (n - 1);
				double y = 2 + ht - (ht * (double) (raw - lo)) / span;
				if (i == 0)
				{
					path.moveTo(x, y);
				}
				else
				{
					path.lineTo(x, y);
				}
				last = raw;
				i++;
			}
			// First valid point, to compare the end of the line against.
			long first = lo;
			for (Long raw : points)
			{
				if (raw != null && raw > 0)
				{
					first = raw;
					break;
				}
			}
			// Green when the last usable point is at or above the first, red otherwise.
			g2.setColor(last >= first ? GAIN : LOSS);
			g2.setStroke(new BasicStroke(1.5f));
			g2.draw(path);
			g2.dispose();
		}
	}

	/** Signed total for {@code qty} of an item that nets {@code each} per unit. */
	private static String signedQty(long each, int qty)
	{
		// Zero gets no sign; negative totals rely on PriceFormat.gp to print their minus.
		long total = each * qty;
		return (total > 0 ? "+" : "") + PriceFormat.gp(total);
	}

	/** One "label  value" line drawn in the given colour. */
	private JLabel line(String label, String value, Color valueColor)
	{
		// Label and value share one label, two spaces apart, coloured entirely by valueColor; an
		// empty label leaves the value with the two spaces in front.
		JLabel row = plain(FontManager.getRunescapeSmallFont(), valueColor);
		row.setText(wrap(label + "  " + value));
		fitWrapped(row);
		return row;
	}

	/** Client-cached icon by id, or a blank square of the same width when unknown. */
	private JLabel iconLabel(int itemId)
	{
		// Fixed at 32x32 so rows line up whether or not an icon loads.
		JLabel icon = new JLabel();
		icon.setPreferredSize(new Dimension(32, 32));
		icon.setMinimumSize(new Dimension(32, 32));
		icon.setVerticalAlignment(JLabel.TOP);
		if (itemManager == null || itemId <= 0)
		{
			return icon;
		}
		try
		{
			// addTo puts the image on the label and refreshes it when the image finishes loading.
			AsyncBufferedImage img = itemManager.getImage(itemId);
			if (img != null)
			{
				img.addTo(icon);
			}
		}
		catch (Throwable ignored)
		{
			// A missing icon must never take the card down with it.
		}
		return icon;
	}

	private static Color rowAccent(String value)
	{
		// Colour by leading character: '+' is GAIN; an ASCII hyphen or the Unicode minus sign
		// U+2212 is LOSS; anything else, or an empty value, is MUTED.
		if (value == null || value.isEmpty())
		{
			return MUTED;
		}
		char c = value.charAt(0);
		if (c == '+')
		{
			return GAIN;
		}
		if (c == '-' || c == '\u2212')
		{
			return LOSS;
		}
		return MUTED;
	}

	/**
	 * Depth-first over the whole subtree, the card itself included; children added after this call
	 * get no listener.
	 */
	private static void wireClick(Component c, MouseAdapter click)
	{
		c.addMouseListener(click);
		if (c instanceof Container)
		{
			for (Component child : ((Container) c).getComponents())
			{
				wireClick(child, click);
			}
		}
	}

	/**
	 * A failing open callback becomes a note in the detail line.
	 */
	private void openItem(int itemId)
	{
		try
		{
			onOpenItem.accept(itemId);
		}
		catch (Throwable t)
		{
			showMessage("Could not open the item page");
		}
	}

	/**
	 * Whole minutes since an epoch-millisecond time, floored at 0 for future times. Example: 150
	 * minutes gives "2h ago"; 3000 minutes is 50 hours, past the 48-hour cut, so "2d ago".
	 */
	private static String ago(long at)
	{
		long mins = Math.max(0, (System.currentTimeMillis() - at) / 60000);
		if (mins < 1)
		{
			return "just now";
		}
		if (mins < 60)
		{
			return mins + "m ago";
		}
		long hours = mins / 60;
		if (hours < 48)
		{
			return hours + "h ago";
		}
		return hours / 24 + "d ago";
	}

	/**
	 * '&' is replaced first so the '&' inside the "&lt;" and "&gt;" just produced is not escaped
	 * again; fitWrapped undoes the three in reverse order.
	 */
	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	// The bundled 16px icon, or a filled accent square when it cannot be read.
	static BufferedImage icon()
	{
		// The resource name is resolved relative to this class's package. A missing resource, or
		// one ImageIO cannot decode, falls through to the drawn square, and try-with-resources
		// closes the stream either way.
		try (InputStream in = TordeTorPanel.class.getResourceAsStream("icon-16.png"))
		{
			if (in != null)
			{
				BufferedImage img = ImageIO.read(in);
				if (img != null)
				{
					return img;
				}
			}
		}
		catch (IOException ignored) { }
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Accent.color());
		g.fillRoundRect(0, 0, 16, 16, 4, 4);
		g.dispose();
		return img;
	}

	/**
	 * View state that showSnapshot reads field by field; the constructor turns null text, net
	 * worth and lists into empty values, so readers only need to check for emptiness.
	 */
	public static final class Snapshot
	{
		final boolean linked;
		final boolean loggedIn;
		final boolean syncing;
		final boolean loadingBoard;
		final boolean loadingFlips;
		final String syncStatus;
		final long inventoryGp;
		final long bankGp;
		final boolean bankSeen;
		final boolean bankItemsSeen;
		final long cashSavedAt;
		final boolean showNetWorth;
		final NetWorth netWorth;
		final List<BoardLine> liveLines;
		final List<BoardLine> bankLines;
		final List<BoardLine> fatLines;
		final List<BoardLine> dipLines;
		final List<BoardLine> flipLines;
		final List<BoardLine> historyLines;

		Snapshot(
			boolean linked,
			boolean loggedIn,
			boolean syncing,
			boolean loadingBoard,
			boolean loadingFlips,
			String syncStatus,
			long inventoryGp,
			long bankGp,
			boolean bankSeen,
			boolean bankItemsSeen,
			long cashSavedAt,
			boolean showNetWorth,
			NetWorth netWorth,
			List<BoardLine> liveLines,
			List<BoardLine> bankLines,
			List<BoardLine> fatLines,
			List<BoardLine> dipLines,
			List<BoardLine> flipLines,
			List<BoardLine> historyLines)
		{
			this.linked = linked;
			this.loggedIn = loggedIn;
			this.syncing = syncing;
			this.loadingBoard = loadingBoard;
			this.loadingFlips = loadingFlips;
			this.syncStatus = syncStatus == null ? "" : syncStatus;
			this.inventoryGp = inventoryGp;
			this.bankGp = bankGp;
			this.bankSeen = bankSeen;
			this.bankItemsSeen = bankItemsSeen;
			this.cashSavedAt = cashSavedAt;
			this.showNetWorth = showNetWorth;
			this.netWorth = netWorth == null ? NetWorth.empty() : netWorth;
			this.liveLines = liveLines == null ? Collections.emptyList() : liveLines;
			this.bankLines = bankLines == null ? Collections.emptyList() : bankLines;
			this.fatLines = fatLines == null ? Collections.emptyList() : fatLines;
			this.dipLines = dipLines == null ? Collections.emptyList() : dipLines;
			this.flipLines = flipLines == null ? Collections.emptyList() : flipLines;
			this.historyLines = historyLines == null ? Collections.emptyList() : historyLines;
		}

		/**
		 * All flags false, amounts zero and lists empty: the unlinked state that the constructor
		 * and a null showSnapshot argument fall back to.
		 */
		static Snapshot empty()
		{
			return new Snapshot(false, false, false, false, false, "", 0, 0, false, false, 0, false,
				NetWorth.empty(),
				Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
				Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
		}
	}
}
