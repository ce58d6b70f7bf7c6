// Stand-in for the Google Play billing helper: one purchase, its sku and token read from the
// store's JSON (productId, purchaseToken).
package com.dalbelio.inappimpl.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;

    private final String mSignature;

    private final String mSku;

    private final String mToken;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSignature = signature;
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
