/*
 * Builds the side panel of exchange tips shown while the exchange is open, the tip option is on
 * and the client is logged in. renderSafe picks one of two views: a summary of slots, cash and the
 * top margin when GeView reports no item in focus, or a card for one item built from the quote in
 * TordeTorState, the matching live offer and the trade history. Each title and row call adds a
 * child to the panel component, and the closing super.render lays out the children added during
 * that call. All text passes through HudText.ascii before display.
 */
package com.tordetor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

import javax.inject.Inject;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.GrandExchangeOffer;
import net.runelite.api.GrandExchangeOfferState;
import net.runelite.api.widgets.Widget;
import net.runelite.client.ui.overlay.OverlayLayer;
import net.runelite.client.ui.overlay.OverlayPanel;
import net.runelite.client.ui.overlay.OverlayPosition;
import net.runelite.client.ui.overlay.components.LineComponent;
import net.runelite.client.ui.overlay.components.TitleComponent;

public class GeOfferOverlay extends OverlayPanel {

    /**
     * GAIN colours zero and positive figures and WARN colours negative ones; MUTED is used for
     * labels and secondary text.
     */
    private static final Color INK = new Color(244, 244, 245);
    private static final Color GAIN = new Color(74, 222, 128);
    private static final Color MUTED = new Color(176, 176, 176);
    private static final Color WARN = new Color(239, 68, 68);

    private final Client client;
    private final TordeTorConfig config;
    private final TordeTorState state;
    private final OfferGuard offerGuard;
    private final GeHistory history;

    @Inject
    public GeOfferOverlay(Client client, TordeTorConfig config, TordeTorState state, OfferGuard offerGuard, GeHistory history) {
        this.client = client;
        this.config = config;
        this.state = state;
        this.offerGuard = offerGuard;
        this.history = history;
        setPosition(OverlayPosition.TOP_RIGHT);
        setPriority(0.75f);
        setLayer(OverlayLayer.ALWAYS_ON_TOP);
        setMovable(true);
        setSnappable(true);
        // Sets the panel width to 220 pixels, with a 4 pixel border and a 2 pixel gap between
        // rows.
        getPanelComponent().setPreferredSize(new Dimension(220, 0));
        getPanelComponent().setBorder(new Rectangle(4, 4, 4, 4));
        getPanelComponent().setGap(new Point(0, 2));
    }

    @Override
    public Dimension render(Graphics2D graphics) {
        // Any exception or error while building the panel is swallowed and the frame draws
        // nothing, so a missing quote field or odd widget state cannot escape the overlay.
        try {
            return renderSafe(graphics);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Dimension renderSafe(Graphics2D graphics) {
        if (!config.showGeTips() || client.getGameState() != GameState.LOGGED_IN) return null;
        // While widget 213,0 exists and is shown, the panel stays hidden.
        Widget pin = client.getWidget(213, 0);
        if (pin != null && !pin.isHidden()) return null;
        if (!geOpen()) return null;
        // An item id of zero or less means no item is in focus, which selects the summary view.
        int itemId = GeView.tipItemId(client);
        if (itemId <= 0) return renderOverview(graphics);
        return renderItemTip(graphics, itemId);
    }

    private boolean geOpen() {
        // The exchange counts as open if any of three widgets is present and not hidden; they are
        // checked in order and the first visible one ends the check.
        Widget window = client.getWidget(30474240);
        if (window != null && !window.isHidden()) return true;
        Widget offer = client.getWidget(30474266);
        if (offer != null && !offer.isHidden()) return true;
        Widget root = client.getWidget(465, 0);
        return root != null && !root.isHidden();
    }

    private Dimension renderOverview(Graphics2D graphics) {
        int free = countFreeSlots();
        title("GE tip");
        // With 3 free slots this reads "5 busy | 3 free"; a null offers array counts as 0 free.
        row("Slots", (8 - free) + " busy | " + free + " free", MUTED, INK);
        if (config.showCash()) {
            // The bank shows as a dash until the state has seen the bank, so an unknown balance is
            // not displayed as zero.
            String bank = state.isBankSeen() ? PriceFormat.gp(state.getBankGp()) : "-";
            row("Cash", "inv " + PriceFormat.gp(state.getInventoryGp()) + " | bank " + bank, MUTED, INK);
        }
        if (config.showFatAndDips()) {
            List<TordeTorApi.FatSpread> fat = state.getFat();
            if (!fat.isEmpty()) {
                // Only the first margin entry is shown, its name cut to 20 characters, followed by
                // FocusCopy's price text and the dream figure in GAIN.
                TordeTorApi.FatSpread f = fat.get(0);
                row("Margin", PriceFormat.abbreviate(f.getName(), 20), MUTED, INK);
                row(FocusCopy.fatPrices(f), PriceFormat.gpCompact(f.getDreamGp()), INK, GAIN);
            }
        }
        return super.render(graphics);
    }

    private Dimension renderItemTip(Graphics2D graphics, int itemId) {
        TordeTorApi.ItemQuote quote = state.getGeItem();
        // The quote is held apart from the focused item; until it is present a placeholder card is
        // drawn.
        if (quote == null) {
            title("GE tip");
            row("Loading tip...", "", MUTED, MUTED);
            return super.render(graphics);
        }
        // Prefers the id the state holds for the quote so the offer lookup matches the quoted
        // item, falling back to the id from the view.
        int realId = state.getGeItemId() > 0 ? state.getGeItemId() : itemId;
        GrandExchangeOffer offer = offerFor(realId);

        long buy = quote.getBuy();
        long sell = quote.getSell();
        // A live offer with a positive price replaces the market figure on its own side, so a buy
        // at 1,000 makes buy 1,000 while sell stays the quote's.
        if (offer != null && offer.getPrice() > 0) {
            if (buying(offer)) buy = offer.getPrice();
            else sell = offer.getPrice();
        }

        title(PriceFormat.abbreviate(quote.getName(), 28));

        // While selling, show what was paid for the open buys instead of the market buy.
        boolean selling = offer != null && !buying(offer);
        CostBasis.Open paid = selling ? CostBasis.openBuys(history.all(), realId) : null;
        if (paid != null) {
            row("Paid", PriceFormat.gpExact(paid.each), MUTED, INK);
        } else {
            row("Mkt buy", PriceFormat.gpExact(buy), MUTED, INK);
        }
        row("Mkt sell", PriceFormat.gpExact(sell), MUTED, INK);

        // Long.MIN_VALUE is treated as no figure, which skips the Each, On offer and Potential
        // rows.
        long each = FocusCopy.eachProfit(buy, sell);
        if (each != Long.MIN_VALUE) {
            row("Each", signed(each), MUTED, each >= 0 ? GAIN : WARN);
            int offerQty = offer != null ? offer.getTotalQuantity() : 0;
            if (offerQty > 0) {
                // For example 12 each on an offer of 100 units gives 1,200.
                row("On offer", signed(each * offerQty), MUTED, each >= 0 ? GAIN : WARN);
            }
        }

        // The bank is only added once seen; otherwise inventory cash alone is used and the Afford
        // text gets an "inv" suffix.
        long cash = state.getInventoryGp() + (state.isBankSeen() ? state.getBankGp() : 0L);
        int limit = quote.getLimit();
        long afford = Afford.units(cash, buy, limit);
        // With a limit the text reads afford over limit, for example "300 / 500"; without one only
        // the afford count appears.
        String affordText = limit > 0 ? PriceFormat.gp(afford) + " / " + PriceFormat.gp(limit) : PriceFormat.gp(afford);
        if (!state.isBankSeen()) affordText += " inv";
        row("Afford", affordText, MUTED, INK);

        if (each != Long.MIN_VALUE) {
            // For example 5 each times 300 affordable units gives 1,500.
            row("Potential", signed(each * afford), MUTED, each >= 0 ? GAIN : WARN);
        }

        // Show the alch gain when it beats selling, otherwise just the alch value.
        Long alch = quote.getAlchBeatsSell();
        if (alch != null && alch > 0) {
            row("Alch", "+" + PriceFormat.gpExact(alch) + " vs sell", MUTED, GAIN);
        } else if (quote.getHighalch() != null && quote.getHighalch() > 0) {
            row("Alch", PriceFormat.gpExact(quote.getHighalch()) + " \u00b7 sell is better", MUTED, MUTED);
        }

        if (paid != null) {
            // Compares the sell figure against paid.each rather than the market buy, with the same
            // no-figure check as Each.
            long vs = FocusCopy.eachProfit(paid.each, sell);
            if (vs != Long.MIN_VALUE) row("vs paid", signed(vs), MUTED, vs >= 0 ? GAIN : WARN);
        }

        if (offer != null && offer.getTotalQuantity() > 0) {
            // getQuantitySold serves as the filled count for buys and sells alike.
            row("Filled", offer.getQuantitySold() + " / " + offer.getTotalQuantity(), MUTED, MUTED);
        }
        addOfferEta(realId, quote, offer);
        return super.render(graphics);
    }

    private static String signed(long gp) {
        // Only positive values get a "+" prefix; zero and negatives get none added.
        return (gp > 0 ? "+" : "") + PriceFormat.gpExact(gp);
    }

    private GrandExchangeOffer offerFor(int itemId) {
        // The slot selected in the view wins when it holds the item, so with two slots on one item
        // the one being looked at is used; otherwise the first non-empty slot with that id is
        // returned, or null.
        GrandExchangeOffer selected = offerAt(GeView.selectedSlot(client));
        if (selected != null && selected.getItemId() == itemId) return selected;
        GrandExchangeOffer[] offers = client.getGrandExchangeOffers();
        if (offers == null) return null;
        for (GrandExchangeOffer offer : offers) {
            if (offer != null && offer.getItemId() == itemId && offer.getState() != GrandExchangeOfferState.EMPTY) {
                return offer;
            }
        }
        return null;
    }

    private GrandExchangeOffer offerAt(int slot) {
        // Returns null for a negative or out-of-range slot, an empty slot or a non-positive item
        // id.
        if (slot < 0) return null;
        GrandExchangeOffer[] offers = client.getGrandExchangeOffers();
        if (offers == null || slot >= offers.length) return null;
        GrandExchangeOffer offer = offers[slot];
        return offer != null && offer.getState() != GrandExchangeOfferState.EMPTY && offer.getItemId() > 0 ? offer : null;
    }

    private static boolean buying(GrandExchangeOffer offer) {
        GrandExchangeOfferState state = offer.getState();
        // Completed and cancelled buys still count as buying, so a finished slot keeps its side.
        return state == GrandExchangeOfferState.BUYING
                || state == GrandExchangeOfferState.BOUGHT
                || state == GrandExchangeOfferState.CANCELLED_BUY;
    }

    /** Rough time left for the units still to move on the item in focus. */
    private void addOfferEta(int itemId, TordeTorApi.ItemQuote quote, GrandExchangeOffer liveOffer) {
        if (!config.offerEta()) return;
        // The slot in view gives the units, so they match the price and side below.
        int remaining = liveOffer != null
                ? Math.max(0, liveOffer.getTotalQuantity() - liveOffer.getQuantitySold())
                : remainingForItem(itemId);
        // No row once every unit has moved.
        if (remaining <= 0) return;
        // Without a live slot the estimate is made as a buy.
        boolean buying = liveOffer == null || buying(liveOffer);
        // Without a live slot the price is 0, which skips the pace check below.
        long price = liveOffer != null ? liveOffer.getPrice() : 0L;
        OfferEta.Input in = OfferEta.fromQuote(remaining, buying, price, quote);
        // When the quote gives no 5-minute volume, OfferGuard's volume for the item is used.
        if (in.volume5m <= 0) in.volume5m = offerGuard.volumeOf(itemId);
        String text = OfferEta.format(in);
        // For a buy at 1,000, a market buy of 1,020 or more gives BUY_RAISE; for a sell, a price
        // of 1,021 against a market sell of 1,000 gives SELL_LOWER.
        if (price > 0 && quote != null && quote.getBuy() > 0 && quote.getSell() > 0) {
            // Flag offers that sit more than 2% behind the market.
            OfferAlert.Kind queue = buying
                    ? (quote.getBuy() >= price * 1.02 ? OfferAlert.Kind.BUY_RAISE : OfferAlert.Kind.NONE)
                    : (price > quote.getSell() * 1.02 ? OfferAlert.Kind.SELL_LOWER : OfferAlert.Kind.NONE);
            text = OfferEta.paceLabel(queue, text);
        }
        // An empty estimate adds no row.
        if (!text.isEmpty()) row("Time left", text, MUTED, INK);
    }

    /** Units still to move on one item, from a live slot or the tracked entry. */
    private int remainingForItem(int itemId) {
        // The first non-empty live slot on the item decides; the tracked entry is only read when
        // no such slot exists.
        GrandExchangeOffer[] offers = client.getGrandExchangeOffers();
        if (offers != null) {
            for (GrandExchangeOffer o : offers) {
                if (o != null && o.getState() != GrandExchangeOfferState.EMPTY && o.getItemId() == itemId) {
                    return Math.max(0, o.getTotalQuantity() - o.getQuantitySold());
                }
            }
        }
        TordeTorApi.PlacedFlip placed = state.placedFor(itemId);
        if (placed != null) {
            // A tracked "selling" entry that bought 40 and sold 10 leaves 30; any other status
            // with 100 units and 40 bought leaves 60.
            return "selling".equals(placed.getStatus())
                    ? Math.max(0, placed.getBought() - placed.getSold())
                    : Math.max(0, placed.getUnits() - placed.getBought());
        }
        return 0;
    }

    private void title(String text) {
        // Titles take their colour from Accent.
        panelComponent.getChildren().add(TitleComponent.builder().text(HudText.ascii(text)).color(Accent.color()).build());
    }

    private void row(String left, String right, Color leftColor, Color rightColor) {
        LineComponent.LineComponentBuilder b = LineComponent.builder().left(HudText.ascii(left)).leftColor(leftColor);
        // A null or empty right side leaves a label-only row, as the loading row uses.
        if (right != null && !right.isEmpty()) b.right(HudText.ascii(right)).rightColor(rightColor);
        panelComponent.getChildren().add(b.build());
    }

    private int countFreeSlots() {
        GrandExchangeOffer[] offers = client.getGrandExchangeOffers();
        if (offers == null) return 0;
        int free = 0;
        for (GrandExchangeOffer offer : offers) {
            // Null entries count as free alongside EMPTY slots.
            if (offer == null || offer.getState() == GrandExchangeOfferState.EMPTY) free++;
        }
        return free;
    }
}
