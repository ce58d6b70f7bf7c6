// Stand-in for the Google Play billing helper: the answer to one inventory query.
package com.dalbelio.inappimpl.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds one query's prices by sku and its purchases; getAllPurchases returns the stub's own list,
 * not a fresh copy as Google's helper does.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkus;

    private final List<Purchase> mPurchases;

    Inventory(Map<String, SkuDetails> skus, List<Purchase> purchases) {
        mSkus = skus;
        mPurchases = new ArrayList<Purchase>(purchases);
    }

    public Set<String> getAllSkus() {
        return mSkus.keySet();
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkus.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
