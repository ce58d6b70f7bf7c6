// Stand-in for Appodeal's ad SDK: the callbacks that AppodealImpl implements.
package com.appodeal.ads;

import java.util.List;

public interface NativeCallbacks
{
	void onNativeLoaded(List<NativeAd> list);
	void onNativeFailedToLoad();
	void onNativeShown(NativeAd nativeAd);
	void onNativeClicked(NativeAd nativeAd);
}
