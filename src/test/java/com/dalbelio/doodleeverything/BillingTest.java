/*
 * Drives the billing module that Game creates through its public IInApp calls and checks the maps
 * it answers with. Each operation must answer its callback exactly once before the call returns,
 * so a shared list collects answers and the helpers assert a single entry. Purchases take the
 * activity-result path: buyInApp starts the store screen for a result, the test feeds back
 * purchase JSON and a signature, and Game.onActivityResult hands them to the module. Signatures
 * use a fresh RSA key per test that Game's own key cannot verify, so tests needing verified
 * purchases swap in an InAppImpl built on the test's public key.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalbelio.inappimpl.InAppImpl;
import com.dalbelio.inappimpl.util.IabHelper;
import com.dalbelio.inappsystem.IInApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

/**
 * Lists prices, buys, consumes and lists owned items through the InAppImpl that Game makes, or
 * one that has the test's own key in its place, with the billing stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Cleared by each helper before the call, so a stale answer from an earlier call cannot
     * satisfy the single-answer check.
     */
    private final List<HashMap<String, Object>> mAnswers = new ArrayList<HashMap<String, Object>>();

    private GameStart mStart;

    private KeyPair mKeys;

    @Before
    public void startGame() throws Exception {
        mStart = new GameStart();
        // A 1024-bit key keeps generation quick; its public half goes to InAppImpl base64-encoded
        // and the private half signs purchases with SHA1withRSA.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mKeys = generator.generateKeyPair();
    }

    @After
    public void emptyCatalogue() {
        // The IabHelper catalogue is static and outlives each test, so every sku a test may set,
        // sku0 to sku44, is reset to null.
        for (int i = 0; i < 45; i++) {
            IabHelper.putSku("sku" + i, null);
        }
    }

    /**
     * Puts an InAppImpl that verifies against the test's key in the place of Game's own.
     */
    private IInApp useTestKey() {
        // Reuses Game's request code so results routed through Game.onActivityResult still match;
        // onCreate is called as Game does before the module is used.
        IInApp inApp = new InAppImpl(mStart.game,
                Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded()),
                mStart.game.mInApp.getRequestCode());
        inApp.onCreate();
        mStart.game.mInApp = inApp;
        return inApp;
    }

    /**
     * The purchase token token-<sku> is what retrievePurchases later reports as the receipt.
     */
    private static String purchaseJson(String sku) {
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    private static String sign(String data, KeyPair keys) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Buys sku through Game: the store's screen is started for Game's request code, and the result
     * (cancelled when signature is null) comes back to Game. Returns the buy's answer.
     */
    private HashMap<String, Object> buy(String sku, String signature) {
        mAnswers.clear();
        // Opaque 9 comes back in the answer as a long.
        mStart.game.mInApp.buyInApp(sku, 9, mAnswers::add);
        ShadowActivity shadow = shadowOf(mStart.game);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // No screen is started when the module answers at once, as for an already owned sku; the
        // answer must then already be in the list.
        if (started != null) {
            assertEquals(mStart.game.mInApp.getRequestCode(), started.requestCode);
            Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseJson(sku))
                    .putExtra("INAPP_DATA_SIGNATURE", signature);
            // A null signature sends RESULT_CANCELED, any other RESULT_OK, along with the purchase
            // data.
            shadow.receiveResult(started.intent,
                    signature == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        }
        assertEquals(1, mAnswers.size());
        return mAnswers.get(0);
    }

    private HashMap<String, Object> answer(Runnable call) {
        mAnswers.clear();
        call.run();
        assertEquals(1, mAnswers.size());
        return mAnswers.get(0);
    }

    @Test
    public void setupEnablesBillingAndDestroyDisposesIt() {
        // Setup alone enables billing; destroy disposes it, after which the module reports it
        // disabled.
        assertTrue(mStart.game.mInApp.isInAppEnabled());
        mStart.controller.pause().stop().destroy();
        assertFalse(mStart.game.mInApp.isInAppEnabled());
    }

    @Test
    public void priceListLeavesOutZeroPricesAndTurnsCommasIntoDots() throws Exception {
        IabHelper.putSku("sku0", "$0.99");
        IabHelper.putSku("sku1", "1,99");
        // The zero price 0,00 is left out and sku3 has no catalogue entry, so two of four names
        // come back, with sku1's comma turned into a dot.
        IabHelper.putSku("sku2", "0,00");
        HashMap<String, Object> args = answer(() -> mStart.game.mInApp.retrievePriceList(
                Arrays.asList("sku0", "sku1", "sku2", "sku3"), 42, mAnswers::add));

        JSONObject prices = new JSONObject((String) args.get("prices"));
        assertEquals(2, prices.length());
        assertEquals("$0.99", prices.getString("sku0"));
        assertEquals("1.99", prices.getString("sku1"));
        // The opaque passed in returns unchanged, boxed as a long.
        assertEquals(42L, args.get("opaque"));
    }

    @Test
    public void priceListAsksInBatchesAndAnswersOnceWithAll() throws Exception {
        List<String> skus = new ArrayList<String>();
        for (int i = 0; i < 45; i++) {
            skus.add("sku" + i);
            // Prices run from $1 for sku0 to $45 for sku44; however the module splits the request,
            // one answer must hold all 45.
            IabHelper.putSku("sku" + i, "$" + (i + 1));
        }
        HashMap<String, Object> args = answer(
                () -> mStart.game.mInApp.retrievePriceList(skus, 1, mAnswers::add));

        JSONObject prices = new JSONObject((String) args.get("prices"));
        assertEquals(45, prices.length());
        assertEquals("$45", prices.getString("sku44"));
    }

    @Test
    public void buyAnswersCancelOwnedVerifiedAndLicenseError() throws Exception {
        // Signed with the test key while Game's own key is in use, so verification fails: license
        // error with an empty receipt.
        HashMap<String, Object> args = buy("gem", sign(purchaseJson("gem"), mKeys));
        assertEquals(false, args.get("success"));
        assertEquals("license error", args.get("errorMsg"));
        assertEquals("", args.get("receiptString"));

        useTestKey();
        // Cancelling the store screen reports inapp_user_cancelled.
        args = buy("coin", null);
        assertEquals(false, args.get("success"));
        assertEquals("inapp_user_cancelled", args.get("errorMsg"));

        String signature = sign(purchaseJson("coin"), mKeys);
        // A verified buy carries the sku, the opaque and a receipt JSON whose Data and Sig are
        // exactly the purchase JSON and signature sent.
        args = buy("coin", signature);
        assertEquals(true, args.get("success"));
        assertEquals("coin", args.get("inAppId"));
        assertEquals(9L, args.get("opaque"));
        JSONObject receipt = new JSONObject((String) args.get("receiptString"));
        assertEquals(purchaseJson("coin"), receipt.getString("Data"));
        assertEquals(signature, receipt.getString("Sig"));

        // Buying an owned sku answers already_owned without starting the store screen, so nothing
        // is left in the started-activity queue.
        args = buy("coin", signature);
        assertEquals(false, args.get("success"));
        assertEquals("already_owned", args.get("errorMsg"));
        assertNull(shadowOf(mStart.game).getNextStartedActivityForResult());
    }

    @Test
    public void ownedPurchasesListOnlyVerifiedOnesAsJson() throws Exception {
        IInApp inApp = useTestKey();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        buy("gem", sign(purchaseJson("gem"), mKeys));
        // coin is signed with another key pair, so only gem verifies and only gem is listed.
        buy("coin", sign(purchaseJson("coin"), generator.generateKeyPair()));

        HashMap<String, Object> args = answer(() -> inApp.retrievePurchases(5, mAnswers::add));
        JSONArray items = new JSONArray((String) args.get("items"));
        assertEquals(1, items.length());
        assertEquals("gem", items.getJSONObject(0).getString("name"));
        assertEquals("token-gem", items.getJSONObject(0).getString("receipt"));
        assertEquals(5L, args.get("opaque"));
    }

    @Test
    public void consumeOfAnOwnedSkuSucceedsOnceAndOfAnotherFails() throws Exception {
        IInApp inApp = useTestKey();
        buy("gem", sign(purchaseJson("gem"), mKeys));

        // Consuming removes the sku from the owned purchases, so the following listing is empty.
        HashMap<String, Object> args = answer(() -> inApp.consumeInApp("gem", 3, mAnswers::add));
        assertEquals(true, args.get("success"));
        assertEquals(3L, args.get("opaque"));
        args = answer(() -> inApp.retrievePurchases(5, mAnswers::add));
        assertEquals(0, new JSONArray((String) args.get("items")).length());

        // A second consume of the same sku fails with the license error message.
        args = answer(() -> inApp.consumeInApp("gem", 3, mAnswers::add));
        assertEquals(false, args.get("success"));
        assertEquals("license error", args.get("errorMsg"));
    }

    @Test
    public void httpSubmitReturnsTheBodyOrEmptyOnError() throws Exception {
        // Port 0 picks a free port on loopback; the handler answers every path with the same body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello game".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            assertEquals("hello game",
                    InAppImpl.httpSubmit("http://127.0.0.1:" + server.getAddress().getPort() + "/x"));
        } finally {
            server.stop(0);
        }

        int closedPort;
        // Opening and closing a socket yields a port nothing listens on, so the connection fails
        // and httpSubmit returns an empty string.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("", InAppImpl.httpSubmit("http://127.0.0.1:" + closedPort + "/x"));
    }
}
