package com.dalbelio.iad;

import android.app.Activity;

import java.util.Map;

/**
 * The ads side that the game talks to: routes by network key, or "all", to the loaded adapters,
 * and passes their commands back to the game through the callbacks given to init.
 */
public interface IAdsManager
{
	void init(Activity mainActivity, Map<String, String> resources, Map<Integer, IAdsManagerCallback> callbacks);
	void showDebug();

	boolean onBackPressed();
	void onStart();
	void onResume();
	void onPause();
	void onStop();
	void onDestroy();

	void showOffer(String ad, String bonus);
	void showInterstitial(String ad, String bonus);
	void showVideo(String ad, String bonus);
	boolean hasOffer(String ad);
	boolean hasInterstitial(String ad);
	boolean hasVideo(String ad);

	int getPoints(String ad, String bonus);
	void spendPoints(String ad, String bonus);

	/**
	 * Hands data to the game callback registered for cmd, if any.
	 */
	void notify(int cmd, String data);
}
