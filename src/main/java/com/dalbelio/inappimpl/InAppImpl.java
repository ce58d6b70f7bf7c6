/*
 * Implements IInApp on top of IabHelper, the in-app billing helper. onCreate starts the helper's
 * setup and marks billing available on success; onDestroy disposes it and nulls mHelper, so the
 * request methods only work between the two. Each request (prices, purchase, owned items, consume)
 * runs on the activity's UI thread, wraps the caller's callback and opaque value in an
 * OperationInfo, and gives IabHelper an async listener. Each listener turns the IabResult into a
 * HashMap, checks purchase signatures against the public key with check, and delivers the map
 * through OperationInfo. httpSubmit is a separate static helper that performs a GET and returns
 * the body.
 */
package com.dalbelio.inappimpl;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.util.Base64;
import android.util.Log;

import com.dalbelio.inappimpl.util.IabHelper;
import com.dalbelio.inappimpl.util.IabResult;
import com.dalbelio.inappimpl.util.Inventory;
import com.dalbelio.inappimpl.util.Purchase;
import com.dalbelio.inappimpl.util.SkuDetails;
import com.dalbelio.inappsystem.IInApp;
import com.dalbelio.inappsystem.InAppCallback;
import com.dalbelio.inappsystem.InAppCallbackBool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class InAppImpl implements IInApp {

    private static final String TAG = InAppImpl.class.getSimpleName();

    /**
     * Batch size for price queries; 45 SKUs are fetched as batches of 20, 20 and 5.
     */
    private static final int MAX_SKU_LIST_SIZE = 20;

    // HTTP Methods:
    private static final int OFX_HTTP_GET = 1;

    private static final int OFX_HTTP_POST = 2;

    private static final int OFX_HTTP_HEAD = 4;

    private static final int OFX_HTTP_PUT = 8;

    private static final int OFX_HTTP_DELETE = 16;

    private Activity mMainActivity = null;

    IabHelper mHelper;

    private final String mPublicKey;

    /**
     * Set true by a successful setup and false by onDestroy; isInAppEnabled returns it.
     */
    private boolean mAvailable = false;

    /**
     * Passed to launchPurchaseFlow as the request code; the constructor overwrites the default.
     */
    private int mActivityCode = 10002;

    /**
     * Pairs one request's caller callback with the opaque value, which is echoed back in the
     * result map.
     */
    private final class OperationInfo {
        public final long mOpaque;

        public final InAppCallback mCallback;

        public OperationInfo(long opaque, InAppCallback callback) {
            mOpaque = opaque;
            mCallback = callback;
        }

        
        /**
         * Adds "opaque" to the map before calling back; exceptions from the callback are printed,
         * not thrown.
         */
        public void doCallback(HashMap<String, Object> args) {
            try {

                args.put("opaque", mOpaque);
                mCallback.callback(args);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        
        /**
         * The failure map holds only "success" = false and "errorMsg"; no "opaque" key is added.
         */
        public void doFail(Exception ex) {
            try {
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("success", false);
                args.put("errorMsg", ex.getLocalizedMessage());
                mCallback.callback(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    
    }
    
    private class PurchaseFinished implements IabHelper.OnIabPurchaseFinishedListener {
        private final OperationInfo info;

        public PurchaseFinished(OperationInfo info) {
            this.info = info;
        }

        
        /**
         * Builds the purchase result map: success needs both a successful result and a valid
         * signature.
         */
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            String errorMsg = "";
            boolean success;
            if (result.isFailure()) {
                success = false;
                // 1: user cancelled, -1005: cancelled in the helper, 7: item already owned
                if (result.getResponse() != 1
                        && result.getResponse() != -1005) {
                    errorMsg = result.getMessage();
                } else {
                    errorMsg = "inapp_user_cancelled";
                }
                // Checked after the cancel branch, so for response 7 the message first set from
                // the result is replaced by "already_owned".
                if (result.getResponse() == 7) {
                    errorMsg = "already_owned";
                }
            } else {
                String data = purchase.getOriginalJson();
                String signature = purchase.getSignature();
                success = check(data, signature) == 1;
                if (!success) {
                    errorMsg = "license error";
                }
            }
            String response = "";
            String InApp = "";
            // purchase can be null on failure; when present its JSON and signature go into a small
            // JSON object under "Data" and "Sig".
            if (purchase!=null) 
            {
                    try
                    {
                        InApp = purchase.getSku();
                        JSONObject inappInfo = new JSONObject();
                        inappInfo.put("Data", purchase.getOriginalJson().toString());
                        inappInfo.put("Sig", purchase.getSignature().toString());
                        response = inappInfo.toString();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
            }
            HashMap<String, Object> args = new HashMap<String, Object>();
            // The receipt is sent only on success, while "inAppId" is filled whenever a purchase
            // object exists.
            args.put("receiptString", (!success) ? "" : response);
            args.put("success", success);
            args.put("errorMsg", errorMsg);
            args.put("inAppId", InApp);
            
            Log.e(TAG, args.toString());
            info.doCallback(args);
        }
        
    }
    
    // a price is valid only if it contains a non-zero digit
    private boolean validInApp(String price) {
         // Examples: "0,00" and "Free" contain no digit 1 to 9 and are rejected; "0,99" passes.
         for(int i = 1; i <= 9; i++)
             if(price.contains(String.valueOf(i))) 
                 return true;

         return false;
    }

    /**
     * Gathers prices over several batched inventory queries into one JSON object and calls back
     * once after the final batch.
     */
    private class InventoryFinished implements IabHelper.QueryInventoryFinishedListener {

        private final List<String> skus;

        private final OperationInfo info;

        /**
         * Start index of the next batch within skus.
         */
        private int offset = 0;

        private final StringBuffer result;

        /**
         * True while the batch in flight is the last one.
         */
        private boolean isFinal = false;

        public InventoryFinished(List<String> skus, OperationInfo info) {
            this.skus = skus;
            this.info = info;
            this.result = new StringBuffer();
            this.result.append("{");
        }

        // queries the next batch of at most MAX_SKU_LIST_SIZE skus
        public void doRequest() {
            // Trace for 45 SKUs: offset 0 takes 0..20, offset 20 takes 20..40, then 5 remain, so
            // isFinal is set and 40..45 is taken. An empty list is a single final, empty query.
            isFinal = skus.size() - offset <= MAX_SKU_LIST_SIZE;
            List<String> skusToRequest = isFinal ? skus.subList(offset, skus.size())
                    : skus.subList(offset, offset + MAX_SKU_LIST_SIZE);
            offset += MAX_SKU_LIST_SIZE;
            // Passing this listener makes the next batch continue in onQueryInventoryFinished.
            mHelper.queryInventoryAsync(true, skusToRequest, this);
        }

        
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // On a failed query no callback is made and no further batch is requested.
            if (!result.isFailure()) {
                Set<String> skuNames = inv.getAllSkus();
                Iterator<String> it = skuNames.iterator();
                while (it.hasNext()) {
                    String name = it.next();
                    SkuDetails sku = inv.getSkuDetails(name);
                    String price = sku.getPrice();
                    if (price==null) continue;
                    if (price.length() > 0 && validInApp(price)) {
                        // Decimal commas become dots, e.g. "1,99" becomes "1.99"; other characters
                        // in the price stay as they are.
                        price = price.replace(',', '.');
                        // A length above 1 means an entry already follows the opening brace, so a
                        // separator is needed.
                        if (this.result.length() > 1) {
                            this.result.append(",");
                        }
                        this.result.append("\"" + name + "\":\"" + price + "\"");
                    }
                }
                if (isFinal) {
                    this.result.append("}");
                    HashMap<String, Object> args = new HashMap<String, Object>();
                    args.put("prices", this.result.toString());
                    Log.e(TAG, result.toString());
                    info.doCallback(args);
                } else {
                    doRequest();
                }
            }
        }
    }

    private class ConsumeFinished implements IabHelper.OnConsumeFinishedListener {
        private final OperationInfo info;

        public ConsumeFinished(OperationInfo info) {
            this.info = info;
        }

        
        /**
         * success needs both a successful consume result and a valid signature on the purchase.
         */
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            boolean success = true;
            String errorMsg = "";
            if (result.isFailure()) {
                success = false;
                errorMsg = result.getMessage();
            }
            // The signature is checked even when the consume failed; a bad signature replaces the
            // error message.
            if (check(purchase.getOriginalJson(), purchase.getSignature()) != 1) {
                success = false;
                errorMsg = "license error";
            }
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("success", success);
            args.put("errorMsg", errorMsg);
            Log.e(TAG, args.toString());
            info.doCallback(args);
        }
    }

    private class InventoryFinishedForOwnedItems implements IabHelper.QueryInventoryFinishedListener {
        private final OperationInfo info;

        public InventoryFinishedForOwnedItems(OperationInfo info) {
            this.info = info;
        }

        
        /**
         * Returns owned items whose signature passes check as a JSON-style array of name and
         * purchase token; a failed query makes no callback.
         */
        public void onQueryInventoryFinished(IabResult requestResult, Inventory inventory) {
            if (!requestResult.isFailure()) {
                List<Purchase> purchases = inventory.getAllPurchases();
                String items = "";
                for (Purchase p : purchases) {
                    if (check(p.getOriginalJson(), p.getSignature()) == 1) {
                        if (items.length() > 0) {
                            items += ", ";
                        }
                        items += "{ \"name\":\"" + p.getSku() + "\",\"receipt\":\"" + p.getToken()
                                + "\" }";
                    }
                }
                // With no valid purchases the result is "[  ]".
                items = "[ " + items + " ]";
                HashMap<String, Object> args = new HashMap<String, Object>();
                args.put("items", items);
                Log.e(TAG, args.toString());
                info.doCallback(args);
            }
        }
    }

    /**
     * Returns 1 when the signature verifies as SHA1withRSA over the UTF-8 bytes with the Base64
     * X.509 RSA key, and 0 for null input or any exception.
     */
    int check(String signedData, String signature) {
        if (signedData == null || signature == null || mPublicKey == null) {
            return 0;
        }
        try {
            byte[] keyBytes = Base64.decode(mPublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? 1 : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public InAppImpl(Activity activity, String publicKey, int activityCode) {
        mMainActivity = activity;
        mPublicKey = publicKey;
        mActivityCode = activityCode;

        // permitAll lifts StrictMode's thread checks, such as the one on network access from the
        // main thread, for the whole thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                    .build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    
    public void onCreate() {
        mHelper = new IabHelper(mMainActivity, mPublicKey);
        // Setup finishes asynchronously, so isInAppEnabled stays false until it succeeds, and for
        // good if it fails.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    mAvailable = true;
                }
            }
        });
    }

    
    public void onDestroy() {
        mAvailable = false;
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    
    public void onResume() {

    }

    
    public void onStop() {
    }

    
    public void onRestart() {

    }

    
    public void onNewIntent(Intent intent) {

    }

    
    public void onPause() {

    }

    
    public boolean isInAppEnabled() {
        return mAvailable;
    }

    
    public boolean hasExternalExitDialog() {
        return false;
    }

    
    public void showExternalExitDialog(Runnable onConfirmExit, Runnable onCancelExit) {

    }

    
    public boolean hasNonConsumableInApps() {
        return true;
    }

    
    /**
     * Exceptions here are only printed; the callback is not called.
     */
    public void retrievePriceList(final List<String> listName, final long opaque,
            final InAppCallback callback) {
        this.mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                OperationInfo info = new OperationInfo(opaque, callback);
                try {
                    InventoryFinished finished = new InventoryFinished(listName, info);
                    finished.doRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    
    public void buyInApp(final String name, final long opaque, final InAppCallback callback) {
        this.mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                OperationInfo info = new OperationInfo(opaque, callback);
                try {
                    // A throw here, for instance while another flow is running, reports failure
                    // through doFail.
                    mHelper.launchPurchaseFlow(mMainActivity, name, getRequestCode(),
                            new PurchaseFinished(info));
                } catch (Exception e) {
                    e.printStackTrace();
                    info.doFail(e);
                }
            }
        });
    }

    
    public void retrievePurchases(final long opaque, final InAppCallback callback) {
        this.mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                OperationInfo info = new OperationInfo(opaque, callback);
                try {
                    // As with prices, an exception is printed and no callback is made.
                    mHelper.queryInventoryAsync(new InventoryFinishedForOwnedItems(info));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    
    public int getRequestCode() {
        return mActivityCode;
    }

    
    public void setDefaultBuyInAppCallback(InAppCallback callback) {

    }

    
    public void setSplashCallback(InAppCallbackBool callback) {

    }

    
    public String getBonusForInApp(String name) {
        return "";
    }

    
    public void consumeInApp(final String name, final long opaque, final InAppCallback callback) {
        mMainActivity.runOnUiThread(new Runnable() {
            public void run() {
                OperationInfo info = new OperationInfo(opaque, callback);
                try {
                    mHelper.consumeAsync(name, new ConsumeFinished(info));
                } catch (Exception e) {
                    e.printStackTrace();
                    info.doFail(e);
                }
            }
        });
    }

    /**
     * Performs a GET with a 4-second connect timeout and returns the whole body as a string, or ""
     * on any error.
     */
    public static String httpSubmit(String fullpage) {
        String output = "";
        HttpURLConnection client = null;
        try {
            int method = OFX_HTTP_GET;
            URL url = new URL(fullpage);


            client = (HttpURLConnection) url.openConnection();
            String strMethod = null;
            switch (method) {
                case OFX_HTTP_GET:
                    strMethod = "GET";
                    break;
                case OFX_HTTP_POST:
                    strMethod = "POST";
                    break;
                case OFX_HTTP_HEAD:
                    strMethod = "HEAD";
                    break;
                case OFX_HTTP_PUT:
                    strMethod = "PUT";
                    break;
                case OFX_HTTP_DELETE:
                    strMethod = "DELETE";
                    break;
            }
            // method is fixed to OFX_HTTP_GET above, so the switch always selects "GET".
            client.setRequestMethod(strMethod);
            client.setConnectTimeout(4000);
            
            byte[] data = null;
            String result = "";
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // For error status codes HttpURLConnection throws here, so the body stays "".
                InputStream inputStream = client.getInputStream();

                int readed = 0;
                while ((readed = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, readed);
                }
                bos.flush();
                bos.close();
                client.getInputStream().close();
                data = bos.toByteArray();
                // Bytes are decoded with the platform's default charset.
                result = bos.toString();

            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (data == null) result = "";
            // The status code is only logged; output depends on the body alone.
            int code = client.getResponseCode();
            Log.e(TAG, "NETWORK: code is " + code);
            output = result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on both success and failure, so the connection is disconnected either way.
        if (client != null) {
            client.disconnect();
        }
        return output;
    }

}
