package com.dalbelio.inappsystem;

import android.content.Intent;

import java.util.List;

/**
 * The in-app billing side that the game talks to. Each operation answers its InAppCallback with a
 * map of results, carrying the caller's opaque value back.
 */
public interface IInApp {

    void onCreate();

    void onDestroy();

    void onResume();

    void onStop();

    void onRestart();

    void onNewIntent(Intent intent);

    void onPause();

    boolean isInAppEnabled();

    boolean hasExternalExitDialog();

    void showExternalExitDialog(Runnable onConfirmExit, Runnable onCancelExit);

    boolean hasNonConsumableInApps();

    void retrievePriceList(List<String> listName, long opaque, InAppCallback callback);

    void buyInApp(String name, long opaque, InAppCallback callback);

    void retrievePurchases(long opaque, InAppCallback callback);

    /**
     * Returns true when the result belonged to the purchase flow and was handled.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    int getRequestCode();

    void setDefaultBuyInAppCallback(InAppCallback callback);

    void setSplashCallback(InAppCallbackBool callback);

    String getBonusForInApp(String name);

    void consumeInApp(String name, long opaque, InAppCallback callback);
}
