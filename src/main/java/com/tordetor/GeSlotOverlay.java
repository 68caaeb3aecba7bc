/*
 * Paints over the exchange offer list each frame: a rounded badge on every live slot showing hold,
 * reprice or pull, an optional pill with an after-tax estimate and time left, and a legend plate
 * beside the window. render resets two running totals, drawProfit adds each estimated slot to
 * them, and drawLegend reads them last, so the totals hold only for the frame in progress. The
 * badge comes from OfferAlert.classify on OfferGuard's quote, and sell estimates come from the
 * open buys in GeHistory. Nothing is drawn while the offer screen is open or the tip option is
 * off.
 */
package com.tordetor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;
import net.runelite.api.widgets.Widget;
import net.runelite.client.ui.overlay.Overlay;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPosition;

/**
 * Draws a status badge on each live offer slot, an optional profit and time pill, and a legend
 * under the exchange window. One glyph per live offer slot:
 *   ✓ hold    -- the offer price still works against the market.
 *   ± reprice -- the market moved past the offer price.
 *   ✕ pull    -- the margin is crushed.
 */
public class GeSlotOverlay extends Overlay {

    /**
     * REPRICE and INK share one colour; PLATE is a near-black fill with alpha 230 behind badges,
     * pills and the legend.
     */
    private static final Color REPRICE = new Color(244, 244, 245);
    private static final Color PULL = new Color(239, 68, 68);
    private static final Color PLATE = new Color(5, 5, 6, 230);
    private static final Color INK = new Color(244, 244, 245);
    private static final Font GLYPH = new Font("SansSerif", Font.BOLD, 12);
    private static final Font LEGEND = new Font("SansSerif", Font.PLAIN, 11);

    private final Client client;
    private final TordeTorConfig config;
    private final OfferGuard offerGuard;
    private final GeHistory geHistory;

    // Summed as slots render this frame, totalled at the end.
    private long totalGp;
    private int totalSlots;

    @Inject
    public GeSlotOverlay(Client client, TordeTorConfig config, OfferGuard offerGuard, GeHistory geHistory) {
        this.client = client;
        this.config = config;
        this.offerGuard = offerGuard;
        this.geHistory = geHistory;
        // Dynamic position with the above-widgets layer lets the badges sit directly on the slot
        // widget bounds.
        setPosition(OverlayPosition.DYNAMIC);
        setLayer(OverlayLayer.ABOVE_WIDGETS);
    }

    @Override
    public Dimension render(Graphics2D graphics) {
        try {
            if (!config.showGeTips()) return null;
            // The offer screen has its own panel; the list is for everything else.
            if (GeView.offerScreenOpen(client)) return null;

            GrandExchangeOffer[] offers = client.getGrandExchangeOffers();
            if (offers == null) return null;

            // Reset before the slot loop so the legend total never carries figures from an earlier
            // frame.
            totalGp = 0;
            totalSlots = 0;
            // At most 8 slots are drawn, also bounded by the array length.
            for (int slot = 0; slot < offers.length && slot < 8; slot++) {
                drawSlot(graphics, slot, offers[slot]);
            }
            drawLegend(graphics);
        } catch (Throwable ignored) {
            // Drawing must never break the client; draw nothing and continue.
        }
        // The overlay always reports no size.
        return null;
    }

    private void drawSlot(Graphics2D graphics, int slot, GrandExchangeOffer offer) {
        if (offer == null || offer.getState() == GrandExchangeOfferState.EMPTY || offer.getItemId() <= 0) return;

        // Slot widgets are taken as children 7 onward of group 465, one per slot index.
        Widget widget = client.getWidget(465, 7 + slot);
        if (widget == null || widget.isHidden()) return;
        Rectangle slotBounds = widget.getBounds();
        // Slots narrower than the 16 pixel badge are skipped.
        if (slotBounds == null || slotBounds.width < 16) return;

        boolean buying = offer.getState() == GrandExchangeOfferState.BUYING
                || offer.getState() == GrandExchangeOfferState.BOUGHT
                || offer.getState() == GrandExchangeOfferState.CANCELLED_BUY;

        // Defaults to hold, which also stands when no quote is known.
        String glyph = "✓";
        Color color = Accent.color();

        TordeTorApi.ItemQuote quote = offerGuard.quoteOf(offer.getItemId());
        if (quote != null) {
            int pct = config.offerAlertPercent();
            if (pct < 1) pct = 2; // fall back to 2% when unset
            // Only BUY_RAISE, SELL_LOWER and MARGIN_CRUSH change the badge; any other kind keeps
            // hold.
            OfferAlert.Kind kind = OfferAlert.classify(buying, offer.getPrice(), quote.getBuy(), quote.getSell(),
                    quote.getAfterTaxSell(), 0L, pct, config.offerMarginFloor());
            if (kind == OfferAlert.Kind.BUY_RAISE || kind == OfferAlert.Kind.SELL_LOWER) {
                glyph = "±";
                color = REPRICE;
            } else if (kind == OfferAlert.Kind.MARGIN_CRUSH) {
                glyph = "✕";
                color = PULL;
            }
        }

        // Badge in the slot's top-right corner.
        int badge = 16;
        // For a slot 120 wide, the badge starts 101 pixels in, leaving a 3 pixel inset from the
        // right and top.
        int x = slotBounds.x + slotBounds.width - badge - 3;
        int y = slotBounds.y + 3;

        graphics.setColor(PLATE);
        // The plate extends 1 pixel past the 16 pixel badge on each side and is outlined in the
        // status colour.
        graphics.fillRoundRect(x - 1, y - 1, badge + 2, badge + 2, 6, 6);
        graphics.setColor(color);
        graphics.drawRoundRect(x - 1, y - 1, badge + 2, badge + 2, 6, 6);

        graphics.setFont(GLYPH);
        FontMetrics fm = graphics.getFontMetrics();
        int tx = x + (badge - fm.stringWidth(glyph)) / 2;
        // Centres the glyph horizontally and vertically by ascent minus descent, then nudges it
        // down 1 pixel.
        int ty = y + (badge + fm.getAscent() - fm.getDescent()) / 2 + 1;
        graphics.drawString(glyph, tx, ty);

        if (config.showSlotProfit()) drawProfit(graphics, slotBounds, offer, buying, quote);
    }

    /**
     * What this offer is worth after tax: buys against the after-tax sell,
     * sells against what was paid for the open buys.
     */
    private SlotProfit estimate(GrandExchangeOffer offer, boolean buying, TordeTorApi.ItemQuote quote) {
        // A negative total quantity is clamped to 0.
        int qty = Math.max(0, offer.getTotalQuantity());
        if (buying) {
            return quote == null ? null : SlotProfit.forBuy(qty, offer.getPrice(), quote.getAfterTaxSell());
        }
        // A sell with no open buys on record gives null, so its pill may show only the time.
        CostBasis.Open paid = CostBasis.openBuys(geHistory.all(), offer.getItemId());
        return paid == null ? null : SlotProfit.forSell(qty, offer.getPrice(), paid.each);
    }

    private void drawProfit(Graphics2D graphics, Rectangle slot, GrandExchangeOffer offer, boolean buying,
            TordeTorApi.ItemQuote quote) {
        SlotProfit est = estimate(offer, buying, quote);
        int remaining = Math.max(0, offer.getTotalQuantity() - offer.getQuantitySold());
        // Only BUYING and SELLING ask for a time; finished or cancelled slots show just the
        // figure.
        boolean open = offer.getState() == GrandExchangeOfferState.BUYING
                || offer.getState() == GrandExchangeOfferState.SELLING;
        String eta = open && remaining > 0
                ? offerGuard.etaFor(offer.getItemId(), remaining, buying, offer.getPrice()) : "";
        if (est == null && (eta == null || eta.isEmpty())) return;
        if (est != null) {
            // Only slots with an estimate feed the legend total and count.
            totalGp += est.gp;
            totalSlots++;
        }

        // Two-tone pill: the figure in money colours, the time left in ink.
        String money = est == null ? "" : est.text();
        // With both parts the pill reads the figure, a middle dot, then the time; with no figure
        // the time stands alone.
        String rest = eta == null || eta.isEmpty() ? "" : (money.isEmpty() ? eta : " · " + eta);

        graphics.setFont(LEGEND);
        FontMetrics fm = graphics.getFontMetrics();
        // Width adds 8 for 4 pixels of padding on each side.
        int w = fm.stringWidth(money + rest) + 8;
        int h = fm.getHeight() + 2;
        int x = slot.x + 3;
        int y = slot.y + 3;
        graphics.setColor(PLATE);
        graphics.fillRoundRect(x, y, w, h, 6, 6);
        int tx = x + 4;
        int ty = y + fm.getAscent() + 1;
        if (!money.isEmpty()) {
            // Negative figures use PULL; zero and positive use the accent colour.
            graphics.setColor(est.gp < 0 ? PULL : Accent.color());
            graphics.drawString(money, tx, ty);
            tx += fm.stringWidth(money);
        }
        graphics.setColor(INK);
        graphics.drawString(rest, tx, ty);
    }

    /** Glyph legend, plus the open-offer total when slot profit is shown. */
    private void drawLegend(Graphics2D graphics) {
        Widget window = client.getWidget(30474240);
        // Falls back to widget 465,0 when the first window widget is missing or hidden.
        if (window == null || window.isHidden()) window = client.getWidget(465, 0);
        if (window == null || window.isHidden()) return;
        Rectangle bounds = window.getBounds();
        // Windows under 80 pixels wide get no legend.
        if (bounds == null || bounds.width < 80) return;

        String[] glyphs = {"✓", "±", "✕"};
        String[] words = {"hold", "reprice", "pull"};
        Color[] colors = {Accent.color(), INK, PULL};

        graphics.setFont(LEGEND);
        FontMetrics fm = graphics.getFontMetrics();

        int pad = 6;
        int gap = 10;
        // Width starts with padding on both sides, then adds each entry and a 10 pixel gap between
        // entries.
        int w = pad * 2;
        for (int i = 0; i < glyphs.length; i++) {
            w += fm.stringWidth(glyphs[i] + " " + words[i]);
            if (i < glyphs.length - 1) w += gap;
        }
        // The total only shows when at least one slot had an estimate.
        if (config.showSlotProfit() && totalSlots > 0) {
            // Built only to measure width; the drawing below paints the same text in three
            // colours.
            String sum = "open offers " + (totalGp > 0 ? "+" : totalGp < 0 ? "-" : "")
                    + BankView.compact(Math.abs(totalGp)) + " after tax";
            w += gap + fm.stringWidth(sum);
        }
        int h = fm.getHeight() + 6;

        // Anchor under the GE window, or above it when there is no room below.
        int x = bounds.x + 8;
        int y = bounds.y + bounds.height + 3;
        // If a 20 pixel plate would end within 2 pixels of the canvas bottom, it moves above the
        // window, but never above y 2.
        if (y + h > client.getCanvasHeight() - 2) y = Math.max(2, bounds.y - h - 3);

        graphics.setColor(PLATE);
        graphics.fillRoundRect(x, y, w, h, 8, 8);

        int cx = x + pad;
        int ty = y + fm.getAscent() + 3;
        for (int i = 0; i < glyphs.length; i++) {
            String part = glyphs[i] + " " + words[i];
            graphics.setColor(colors[i]);
            graphics.drawString(part, cx, ty);
            cx += fm.stringWidth(part) + gap;
        }
        // Same condition as the width step, so the plate always fits the drawn text.
        if (config.showSlotProfit() && totalSlots > 0) {
            String sign = totalGp > 0 ? "+" : (totalGp < 0 ? "-" : "");
            graphics.setColor(INK);
            graphics.drawString("open offers ", cx, ty);
            cx += fm.stringWidth("open offers ");
            graphics.setColor(totalGp < 0 ? PULL : Accent.color());
            String amount = sign + BankView.compact(Math.abs(totalGp));
            graphics.drawString(amount, cx, ty);
            cx += fm.stringWidth(amount);
            graphics.setColor(INK);
            graphics.drawString(" after tax", cx, ty);
        }
    }
}
