/*
 * Draws an optional two-line chip in the game view: a title, then a status word on the left and
 * either known cash or a drag hint on the right. Each render call reads TordeTorConfig and the
 * shared TordeTorState afresh, so it reflects whatever other code last stored there. It draws only
 * while the HUD setting is on and the client is logged in.
 */
package com.tordetor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPanel;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.components.LineComponent;
import net.runelite.client.ui.overlay.components.TitleComponent;

/**
 * Tiny optional HUD. Chrome lives in the sidebar panel.
 * Off by default so you get data without wallpaper on the game canvas.
 */
public class TordeTorOverlay extends OverlayPanel
{
	private static final Color DONE = new Color(0x00, 0xC8, 0x05);
	private static final Color MUTED = new Color(0x9a, 0x9a, 0x9a);
	private static final Color BUY = new Color(0x4d, 0x9b, 0xff);
	private static final Color TITLE = new Color(0xe8, 0xe8, 0xe8);

	private final Client client;
	private final TordeTorConfig config;
	private final TordeTorState state;

	@Inject
	public TordeTorOverlay(Client client, TordeTorConfig config, TordeTorState state)
	{
		this.client = client;
		this.config = config;
		this.state = state;
		setPosition(OverlayPosition.TOP_LEFT);
		setPriority(0.0F);
		setLayer(OverlayLayer.ALWAYS_ON_TOP);
		setMovable(true);
		setSnappable(true);
		// Only the 190-pixel width is pinned; a height of 0 leaves the panel to size itself to its
		// lines.
		getPanelComponent().setPreferredSize(new Dimension(190, 0));
		getPanelComponent().setBorder(new Rectangle(3, 3, 3, 3));
		getPanelComponent().setGap(new Point(0, 1));
	}

	@Override
	public Dimension render(Graphics2D graphics)
	{
		// Never throw out of render. A broken HUD should not be able to stall the
		// client's overlay pass or the plugins after us in it.
		try
		{
			if (!config.showStatusHud() || client.getGameState() != GameState.LOGGED_IN)
			{
				return null;
			}

			panelComponent.getChildren().add(TitleComponent.builder()
				.text("Tordetor")
				.color(TITLE)
				.build());

			// The checks run in order, so "not linked" hides everything else and syncing outranks
			// loading. Linked, syncing and loading at once shows "syncing...".
			String left = !state.isLinked() ? "not linked"
				: state.isSyncing() ? "syncing..."
					: state.isLoadingBoard() ? "loading..." : "ok";

			String right;
			if (config.showCash())
			{
				// Bank gold counts only once bankSeen is set, so an unread bank adds nothing:
				// 1,500 in the bag with the bank unread shows 1,500.
				long known = state.getInventoryGp() + (state.isBankSeen() ? state.getBankGp() : 0);
				right = PriceFormat.gpCompact(known);
			}
			else
			{
				right = "Alt-drag";
			}

			panelComponent.getChildren().add(LineComponent.builder()
				.left(left)
				.right(right)
				.leftColor(state.isLinked() ? DONE : MUTED)
				.rightColor(BUY)
				.build());

			return super.render(graphics);
		}
		catch (Throwable ignored)
		{
			return null;
		}
	}
}
