/*
 * Holds one recorded exchange trade, mapped by Gson to one-letter JSON keys for side, item,
 * quantity, unit price and time.
 */
package com.tordetor;

import com.google.gson.annotations.SerializedName;

/** One recorded GE trade. */
public class GeTrade {
    @SerializedName("b")
    private boolean buy;

    @SerializedName("i")
    private int itemId;

    @SerializedName("q")
    private int quantity;

    @SerializedName("p")
    private long price;

    @SerializedName("t")
    private long time;

    public boolean isBuy() {
        return buy;
    }

    public int getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public long getPrice() {
        return price;
    }

    public long getTime() {
        return time;
    }

    /** Total coin moved by the trade. */
    public long getValue() {
        // price is long, so the product is computed in long; price 1,500 and quantity 3 give
        // 4,500.
        return price * quantity;
    }
}
