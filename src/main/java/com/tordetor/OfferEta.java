package com.tordetor;

/**
 * Fill-time estimate for a live GE offer: remaining units pace by volume share
 * (10% of merged 5m volume) capped by the GE limit, scaled by how competitive the
 * offer price is against the market, and by an optional modeled fill probability.
 */
public final class OfferEta {

    /** Passive share of merged 5m volume. */
    private static final double VOLUME_SHARE = 0.10;
    /** Distance from the market price (as a factor) at which an offer reads as uncompetitive. */
    private static final double MOVE = 1.02;

    private OfferEta() {}

    /** Merged quote snapshot for pacing. */
    public static final class Input {
        public int remaining;
        public long volume5m;
        public int limit = 1;
        /** Modeled fill probability; null = use heuristic only. */
        public Double pFill;
        /** Offer direction: {@code true} = buy bid. */
        public boolean buy;
        public long offerPrice;
        /** Market buy / sell (for competitiveness vs offer price). */
        public long marketBuy;
        public long marketSell;
    }

    /** Estimated units traded per hour from merged 5m volume. */
    public static long ratePerHour(long volume5m) {
        if (volume5m <= 0) {
            return 0;
        }
        // There are 12 five-minute windows per hour, so 500 per 5m gives 6000 per hour.
        return volume5m * 12;
    }

    /**
     * Steady-state units/hour: min(GE limit per 4h, {@value #VOLUME_SHARE}
     * × volume/hr).
     */
    public static double deskUnitsPerHour(long volume5m, int limit) {
        // The limit is floored at 1, and the GE limit is spread over 4 hours. A limit of 100 gives
        // 25/h. A volume of 100 per 5m gives 0.1 × 100 × 12 = 120/h, so the pace is min(25, 120) =
        // 25/h.
        int lim = Math.max(1, limit);
        double limitPace = lim / 4.0;
        double volumePace = VOLUME_SHARE * Math.max(0, volume5m) * 12.0;
        return Math.max(0.0, Math.min(limitPace, volumePace));
    }

    /**
     * Fill-rate factor for the offer's position against the market: the squared
     * price ratio, floored at 0.08, or 0.05 once the market is {@link #MOVE} away.
     * Returns 0 when any price is missing.
     */
    public static double queueCompetitiveness(
            boolean buy, long offerPrice, long marketBuy, long marketSell) {
        if (offerPrice <= 0 || marketBuy <= 0 || marketSell <= 0) {
            return 0.0;
        }
        if (buy) {
            // A bid at or above the market sell fills at once.
            if (offerPrice >= marketSell) {
                return 1.0;
            }
            // A market buy at least 2% above the bid means the bid is far behind. For example,
            // with a bid of 1000 and a market buy of 1020 or more, the factor is 0.05.
            if (marketBuy >= offerPrice * MOVE) {
                return 0.05;
            }
            if (offerPrice >= marketBuy) {
                return 1.0;
            }
            // For a bid of 1000 and a market buy of 1010, the ratio is 0.990, and squared it is
            // about 0.980.
            double ratio = offerPrice / (double) marketBuy;
            return Math.max(0.08, Math.min(1.0, ratio * ratio));
        }
        // SELL: at or below the market buy / sell price = full pace.
        if (offerPrice <= marketBuy) {
            return 1.0;
        }
        // For an ask of 1030 against a market sell of 1000, the ask is above 1020, so the factor
        // is 0.05.
        if (offerPrice > marketSell * MOVE) {
            return 0.05;
        }
        if (offerPrice <= marketSell) {
            return 1.0;
        }
        // For an ask of 1010 against a market sell of 1000, the factor is 0.990² ≈ 0.980.
        double ratio = marketSell / (double) offerPrice;
        return Math.max(0.08, Math.min(1.0, ratio * ratio));
    }

    /**
     * Fill rate after queue competitiveness (only when all prices are known) and
     * {@code pFill} as a stall multiplier (clamped 0.12–1).
     */
    public static double effectiveUnitsPerHour(Input in) {
        if (in == null) {
            return 0.0;
        }
        double rate = deskUnitsPerHour(in.volume5m, in.limit);
        // This mirrors queueCompetitiveness' zero return, so missing prices keep the raw pace
        // instead of zeroing it.
        if (in.offerPrice > 0 && in.marketBuy > 0 && in.marketSell > 0) {
            rate *= queueCompetitiveness(in.buy, in.offerPrice, in.marketBuy, in.marketSell);
        }
        // NaN is skipped because it would carry through min and max and poison the rate. A pFill
        // of 0.05 counts as 0.12, so the pace slows but never stops, and values above 1 count as
        // 1.
        if (in.pFill != null && !in.pFill.isNaN()) {
            // Low fill probability slows the pace.
            double stall = Math.max(0.12, Math.min(1.0, in.pFill));
            rate *= stall;
        }
        return rate;
    }

    /**
     * Projected minutes to clear {@code remaining} units — ceil(remaining /
     * {@link #effectiveUnitsPerHour}). Zero rate → {@link Long#MAX_VALUE}.
     */
    public static long etaMinutes(Input in) {
        if (in == null || in.remaining <= 0) {
            return 0;
        }
        double rate = effectiveUnitsPerHour(in);
        if (rate <= 0) {
            // formatMinutes renders this value as "slow".
            return Long.MAX_VALUE;
        }
        // For 50 units at 25/h, 50 × 60 / 25 gives 120 minutes. The floor of 1 keeps a tiny
        // remainder from reading as "~0m".
        return Math.max(1, (long) Math.ceil(in.remaining * 60.0 / rate));
    }

    /** Remaining + volume only (queue + fillProb neutral). */
    public static long etaMinutes(int remaining, long volume5m) {
        Input in = new Input();
        in.remaining = remaining;
        in.volume5m = volume5m;
        in.limit = 1;
        return etaMinutes(in);
    }

    public static String format(Input in) {
        if (in == null || in.remaining <= 0) {
            return "done";
        }
        long mins = etaMinutes(in);
        return formatMinutes(mins);
    }

    public static String format(int remaining, long volume5m) {
        Input in = new Input();
        in.remaining = remaining;
        in.volume5m = volume5m;
        in.limit = 1;
        return format(in);
    }

    static String formatMinutes(long mins) {
        if (mins == Long.MAX_VALUE || mins > 1440) {
            return "slow";
        }
        if (mins < 60) {
            return "~" + mins + "m";
        }
        // Hours truncate, so 119 minutes reads as "~1h".
        long hours = mins / 60;
        if (hours < 48) {
            return "~" + hours + "h";
        }
        return "slow";
    }

    /**
     * Overlay caption: "not filling" while the offer price is behind the market,
     * otherwise the ETA.
     */
    static String paceLabel(OfferAlert.Kind alert, String eta) {
        // An empty or "done" ETA stays empty, so finished or disabled rows get no caption.
        if (eta == null || eta.isEmpty() || "done".equals(eta)) {
            return "";
        }
        if (alert == OfferAlert.Kind.BUY_RAISE || alert == OfferAlert.Kind.SELL_LOWER) {
            return "not filling";
        }
        return eta;
    }

    /**
     * Build inputs from a merged quote. Uses the exact offer price + side from
     * the GE row and the market snapshot for queue competitiveness; {@code pFill}
     * from analytics. Missing quote → only remaining, side and price are set.
     */
    static Input fromQuote(
            int remaining, boolean buy, long offerPrice, TordeTorApi.ItemQuote q) {
        Input in = new Input();
        in.remaining = remaining;
        in.buy = buy;
        in.offerPrice = offerPrice;
        if (q == null) {
            return in;
        }
        // Negative quote fields count as 0, meaning unknown. The limit is floored at 1 to keep
        // deskUnitsPerHour positive.
        in.volume5m = Math.max(0, q.getVolume());
        in.limit = Math.max(1, q.getLimit());
        in.marketBuy = Math.max(0, q.getBuy());
        in.marketSell = Math.max(0, q.getSell());
        TordeTorApi.Analytics a = q.getAnalytics();
        if (a != null) {
            in.pFill = a.getFillProb();
        }
        return in;
    }
}
