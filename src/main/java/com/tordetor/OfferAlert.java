package com.tordetor;

/**
 * Pure core of the offer-price alert: decide whether a live GE offer has gone
 * materially adverse, so the client can fire a desktop notification.
 *
 * <p>No RuneLite / API dependency — plain inputs in, a verdict out — so it is
 * unit-testable in isolation. The caller ({@link OfferGuard}) supplies the live
 * market snapshot and owns the once-per-offer dedup via the fingerprint.
 */
public final class OfferAlert {

    /**
     * A live offer has gone materially adverse this poll.
     * {@code NONE} = fine / not actionable.
     *
     * <ul>
     *   <li>{@link #BUY_RAISE} — a surge is running away from your BUY bid.</li>
     *   <li>{@link #SELL_LOWER} — the price dropped below your SELL ask.</li>
     *   <li>{@link #MARGIN_CRUSH} — slippage has eaten the after-tax margin.</li>
     * </ul>
     */
    public enum Kind { NONE, BUY_RAISE, SELL_LOWER, MARGIN_CRUSH }

    /**
     * Default adverse move as a fraction of the offer price (2%): a buy bid whose
     * market has run this far above it will likely not fill.
     */
    public static final double ADVERSE_PCT = 0.02;

    /**
     * Margin floor (GP/item, after tax & slippage) for the sell-side margin
     * check — below this a held position is no longer worth working.
     */
    public static final long MARGIN_FLOOR_GP = 50;

    private OfferAlert() {}

    /**
     * Classify a live offer. {@code costBasis} is the held average buy price
     * (GP/item): pass {@code > 0} (with the current sell snapshot) only for a
     * SELL offer, otherwise {@code 0} to disable the margin-crush check.
     */
    public static Kind classify(
            boolean buy, long offerPrice, long marketBuy, long marketSell,
            long afterTaxSell, long costBasis) {
        // The 2% fraction becomes the integer percent 2, and the margin floor is 50 GP, matching
        // the constants above.
        return classify(buy, offerPrice, marketBuy, marketSell, afterTaxSell, costBasis,
                (int) Math.round(ADVERSE_PCT * 100), MARGIN_FLOOR_GP);
    }

    /**
     * Same, with configurable {@code adversePct} (clamped 1–25) and margin floor (GP).
     * Price moves smaller than {@code adversePct}% of the offer price are ignored — e.g.
     * a 3 gp dip on a 200 gp sell with 2%.
     */
    public static Kind classify(
            boolean buy, long offerPrice, long marketBuy, long marketSell,
            long afterTaxSell, long costBasis, int adversePct, long marginFloor) {
        // A zero or negative offer price has no meaningful move, so it is never adverse.
        if (offerPrice <= 0) return Kind.NONE;
        // The percent is clamped to 1–25, so 0 acts as 1 and 40 acts as 25.
        final int pct = Math.max(1, Math.min(25, adversePct));
        // Min GP to count as adverse (floor 1 gp so tiny prices still need a real move).
        final long move = Math.max(1L, (offerPrice * pct) / 100L);
        // The move threshold truncates, then floors at 1 GP. A 200 gp offer at 2% gives 4 gp, so a
        // 3 gp dip is ignored. A 30 gp offer gives 0, which is raised to 1.
        if (buy) {
            // A surge can put the market well above your bid — it will likely not fill.
            return marketBuy > 0 && marketBuy >= offerPrice + move
                    ? Kind.BUY_RAISE : Kind.NONE;
        }
        // SELL_LOWER is checked first and wins when the margin is also crushed. A market sell of 0
        // means unknown and is skipped.
        if (marketSell > 0 && marketSell <= offerPrice - move) return Kind.SELL_LOWER;
        // For example, an after-tax sell of 1040 against a cost basis of 1000 leaves 40, which is
        // below 50, so the margin is crushed.
        if (costBasis > 0 && afterTaxSell > 0 && afterTaxSell - costBasis < marginFloor) {
            return Kind.MARGIN_CRUSH;
        }
        return Kind.NONE;
    }

    /**
     * Stable identity for one live offer + its current verdict, used to
     * de-duplicate the desktop notification: fire once per offer + state, not
     * every poll.
     */
    public static String fingerprint(int slot, int itemId, Kind kind) {
        // A null kind is written as NONE, so the fingerprint stays stable.
        return slot + ":" + itemId + ":" + (kind == null ? "NONE" : kind.name());
    }

    /** Short human message for the notification body. */
    public static String message(Kind kind, String itemName) {
        final String name = itemName == null || itemName.isEmpty() ? "offer" : itemName;
        // kind must not be null, because switching on a null enum throws NullPointerException.
        switch (kind) {
            case BUY_RAISE:
                return name + ": market buy rose — raise bid or cancel";
            case SELL_LOWER:
                return name + ": market sell fell — lower ask or cancel";
            case MARGIN_CRUSH:
                return name + ": after-tax margin crushed — reconsider";
            default:
                // NONE gives an empty message, which the caller skips.
                return "";
        }
    }
}
