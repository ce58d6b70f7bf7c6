// Stand-in for Appodeal's ad SDK: the callbacks that AppodealImpl implements.
package com.appodeal.ads;

public interface SkippableVideoCallbacks
{
	void onSkippableVideoLoaded();
	void onSkippableVideoFailedToLoad();
	void onSkippableVideoShown();
	void onSkippableVideoFinished();
	void onSkippableVideoClosed(boolean finished);
}
