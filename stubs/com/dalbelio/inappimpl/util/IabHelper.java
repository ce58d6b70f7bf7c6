// Stand-in for the Google Play billing helper and the store behind it, a billing service that is
// not rebuilt here. It answers unpaid: setup succeeds, the catalogue is empty until a test's own
// call to putSku fills it, and nothing is owned until a purchase result that the caller supplies
// (the extras INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE) comes back to handleActivityResult.
// Every answer is given at once, on the caller's thread.
package com.dalbelio.inappimpl.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    private static final Map<String, String> sCatalogue = new HashMap<String, String>();

    private final Map<String, Purchase> mOwned = new LinkedHashMap<String, Purchase>();

    private int mRequestCode = -1;

    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * Puts a sku and its price text into the store's catalogue; a null price removes it. Only a
     * test calls this.
     */
    public static void putSku(String sku, String price) {
        if (price == null) {
            sCatalogue.remove(sku);
        } else {
            sCatalogue.put(sku, price);
        }
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
    }

    public void dispose() {
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, new ArrayList<String>(), listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        Map<String, SkuDetails> skus = new HashMap<String, SkuDetails>();
        for (String sku : moreSkus) {
            if (sCatalogue.containsKey(sku)) {
                skus.put(sku, new SkuDetails(sCatalogue.get(sku)));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."),
                new Inventory(skus, new ArrayList<Purchase>(mOwned.values())));
    }

    /**
     * Starts the store's buy screen for the result to come back with requestCode, unless the sku
     * is owned already.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        if (mOwned.containsKey(sku)) {
            listener.onIabPurchaseFinished(new IabResult(7, "Item already owned."), null);
            return;
        }
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("ITEM_ID", sku), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            mOwned.put(purchase.getSku(), purchase);
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } catch (Exception e) {
            listener.onIabPurchaseFinished(new IabResult(-1002, "Bad purchase data."), null);
        }
        return true;
    }

    public void consumeAsync(String sku, OnConsumeFinishedListener listener) throws JSONException {
        Purchase purchase = mOwned.remove(sku);
        if (purchase != null) {
            listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + sku));
            return;
        }
        purchase = new Purchase(new JSONObject().put("productId", sku).toString(), null);
        listener.onConsumeFinished(purchase, new IabResult(8, "Item not owned: " + sku));
    }
}
