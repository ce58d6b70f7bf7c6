/*
 * Builds the game's shared settings from resources, then creates the ads manager and the billing
 * module and forwards lifecycle callbacks, the back press and activity results to them. The
 * settings map is static, so every activity in the process reads the same instance through
 * getGameResource, and onCreate must fill it before AdManager.init receives it. The ads manager
 * hears start, resume, pause, stop and destroy; the billing module hears restart, resume, pause,
 * stop, destroy and new intents. On the way down both are told before the superclass call, on the
 * way up after it.
 */
package com.dalbelio.doodleeverything;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalbelio.ads.AdManager;
import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;
import com.dalbelio.inappimpl.InAppImpl;
import com.dalbelio.inappsystem.IInApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher activity: makes the game's settings, the ads manager and the billing module, and
 * hands them its lifecycle, back press and activity results.
 */
public class Game extends Activity {

    /**
     * Handed to InAppImpl as the request code for the purchase screen; activity results carrying
     * it are the ones handleActivityResult claims.
     */
    private static final int IN_APP_REQUEST_CODE = 10001;

    /**
     * Static, so it outlives this activity instance; a recreated Game writes its keys again into
     * the same map.
     */
    private static final GameResource sGameResource = new GameResource();

    /**
     * The game side's handlers for the ads manager's commands 1-4, by command.
     */
    final Map<Integer, IAdsManagerCallback> mCallbacks = new HashMap<Integer, IAdsManagerCallback>();

    IAdsManager mAdsManager;

    IInApp mInApp;

    public static GameResource getGameResource() {
        return sGameResource;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values go in before init so the ads manager can read them; the orientation is kept
        // as text because the map holds strings, and GameResource.getInteger parses it back.
        sGameResource.put("appodeal_id", getString(R.string.appodeal_id));
        sGameResource.put("orientationFromActivity", String.valueOf(getRequestedOrientation()));

        mAdsManager = new AdManager();
        mAdsManager.init(this, sGameResource, mCallbacks);

        mInApp = new InAppImpl(this, getString(R.string.public_key), IN_APP_REQUEST_CODE);
        mInApp.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mAdsManager.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mInApp.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdsManager.onResume();
        mInApp.onResume();
    }

    @Override
    protected void onPause() {
        mAdsManager.onPause();
        mInApp.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mAdsManager.onStop();
        mInApp.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mAdsManager.onDestroy();
        mInApp.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mInApp.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // True means an ad adapter consumed the press, so the activity only goes back (and
        // finishes) when none did.
        if (!mAdsManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the billing module does not recognise fall through to the default handling.
        if (!mInApp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
