// Stand-in for Appodeal's ad SDK, which no registry here serves and which is an ad service not
// rebuilt here: initialize makes the ad types in its mask available, and show plays an available
// one at once through the registered callbacks. No ads are fetched or drawn.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

public class Appodeal
{
	public static final int INTERSTITIAL = 1;
	public static final int SKIPPABLE_VIDEO = 2;
	public static final int REWARDED_VIDEO = 128;
	public static final int NON_SKIPPABLE_VIDEO = 128;

	private static int sTypes = 0;
	private static InterstitialCallbacks sInterstitialCallbacks;
	private static RewardedVideoCallbacks sRewardedVideoCallbacks;

	public static void setTesting(boolean testing) {}
	public static void setLogging(boolean logging) {}
	public static void disableNetwork(Context context, String network) {}
	public static void disableLocationPermissionCheck() {}

	public static void initialize(Activity activity, String appKey, int adTypes)
	{
		sTypes = adTypes;
	}

	public static void setInterstitialCallbacks(InterstitialCallbacks callbacks)
	{
		sInterstitialCallbacks = callbacks;
	}

	public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks)
	{
		sRewardedVideoCallbacks = callbacks;
	}

	public static boolean isLoaded(int adType)
	{
		return (sTypes & adType) != 0;
	}

	public static void show(Activity activity, int adType)
	{
		if(!isLoaded(adType))
			return;
		if(adType == INTERSTITIAL && sInterstitialCallbacks != null)
		{
			sInterstitialCallbacks.onInterstitialShown();
			sInterstitialCallbacks.onInterstitialClosed();
		}
		else if(adType == REWARDED_VIDEO && sRewardedVideoCallbacks != null)
		{
			sRewardedVideoCallbacks.onRewardedVideoShown();
			sRewardedVideoCallbacks.onRewardedVideoFinished(1, "reward");
			sRewardedVideoCallbacks.onRewardedVideoClosed(true);
		}
	}
}
