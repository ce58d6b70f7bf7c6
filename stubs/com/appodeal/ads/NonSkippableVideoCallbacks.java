// Stand-in for Appodeal's ad SDK: the callbacks that AppodealImpl implements.
package com.appodeal.ads;

public interface NonSkippableVideoCallbacks
{
	void onNonSkippableVideoLoaded();
	void onNonSkippableVideoFailedToLoad();
	void onNonSkippableVideoShown();
	void onNonSkippableVideoFinished();
	void onNonSkippableVideoClosed(boolean finished);
}
