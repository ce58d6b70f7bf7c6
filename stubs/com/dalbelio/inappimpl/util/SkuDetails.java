// Stand-in for the Google Play billing helper: one catalogue item's price text.
package com.dalbelio.inappimpl.util;

public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
