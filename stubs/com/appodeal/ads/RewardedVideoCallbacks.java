// Stand-in for Appodeal's ad SDK: the callbacks that AppodealImpl implements.
package com.appodeal.ads;

public interface RewardedVideoCallbacks
{
	void onRewardedVideoLoaded();
	void onRewardedVideoFailedToLoad();
	void onRewardedVideoShown();
	void onRewardedVideoFinished(int amount, String name);
	void onRewardedVideoClosed(boolean finished);
}
