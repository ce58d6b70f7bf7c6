// Stand-in for Appodeal's ad SDK: the callbacks that AppodealImpl implements.
package com.appodeal.ads;

public interface InterstitialCallbacks
{
	void onInterstitialLoaded(boolean isPrecache);
	void onInterstitialFailedToLoad();
	void onInterstitialShown();
	void onInterstitialClicked();
	void onInterstitialClosed();
}
