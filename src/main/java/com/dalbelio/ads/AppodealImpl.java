/*
 * Wraps the Appodeal SDK as an AdBase network for interstitials and videos. The constructor, which
 * AdManager runs by reflection, reads the app key from the resource map, initializes the SDK for
 * interstitial and rewarded video, and registers the interstitial and rewarded callbacks. Before
 * each show it sends code 4 to the manager. When a video finishes, it sends code 3 with a JSON
 * description built from the bonus of the current request.
 */
package com.dalbelio.ads;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.NativeAd;
import com.appodeal.ads.NativeCallbacks;
import com.appodeal.ads.NonSkippableVideoCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.ads.SkippableVideoCallbacks;
import com.dalbelio.iad.IAdsManager;

import java.util.List;
import java.util.Map;

public class AppodealImpl  extends AdBase
{
	private static final String TAG="AppodealImpl";
	/**
	 * The constructor overwrites this with the "appodeal_id" resource before any use.
	 */
	private String id_key="YOUR_APPODEAL_APP_KEY";

	public AppodealImpl(Activity context,IAdsManager listener,Map<String, String> resources)
	{
		super(context,listener,TAG);
		
		// resources must be non-null. A missing key yields null, which valid rejects.
		id_key = resources.get("appodeal_id");
		if(!valid(id_key))
		{
			// Thrown as an Error. AdManager's reflective call receives it wrapped in
			// InvocationTargetException and logs it, which leaves Appodeal out of m_ads.
			throw new Error("Appodeal fail , empty Keys");
		}
		
		if(tested_ID)
		{
			Appodeal.setTesting(true);
			Appodeal.setLogging(true);
		}
		Appodeal.disableNetwork(m_context, "unity_ads");
		Appodeal.disableNetwork(m_context, "yandex");
		Appodeal.disableNetwork(m_context, "cheetah");
		Appodeal.disableLocationPermissionCheck();
		// The type mask covers interstitial and rewarded video, and callbacks for those same two
		// types are set right after.
		Appodeal.initialize(m_context, id_key, Appodeal.INTERSTITIAL | Appodeal.REWARDED_VIDEO);

		Appodeal.setInterstitialCallbacks(interstitialCallback);
		Appodeal.setRewardedVideoCallbacks(rewardedVideoCallbacks);
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public boolean hasInterstitial()
	{		
		// Checks the same type that showInterstitial passes to show.
		return Appodeal.isLoaded(Appodeal.INTERSTITIAL);
	}

	@Override
	public void showInterstitial()
	{
		// Code 4, which AdManager.notify logs as turn music off, is sent before the show call
		// whether or not an interstitial is loaded.
		m_listener.notify(4, "appodeal");
		Appodeal.show(m_context, Appodeal.INTERSTITIAL);
	}

	@Override
	public void showVideo()
	{
		m_listener.notify(4, "appodeal");
		
		// Falls back to a skippable video when no rewarded or non-skippable one is loaded. show
		// is called even if none is loaded.
		if(Appodeal.isLoaded(Appodeal.REWARDED_VIDEO)) {
			Appodeal.show(m_context, Appodeal.REWARDED_VIDEO);
		} else if(Appodeal.isLoaded(Appodeal.NON_SKIPPABLE_VIDEO)) {
			Appodeal.show(m_context, Appodeal.NON_SKIPPABLE_VIDEO);
		} else {
			Appodeal.show(m_context, Appodeal.SKIPPABLE_VIDEO);
		}
	}

	@Override
	public boolean hasVideo()
	{
		// Mirrors showVideo's order.
		boolean ret = Appodeal.isLoaded(Appodeal.REWARDED_VIDEO);

		if(!ret)
		{
			ret = Appodeal.isLoaded(Appodeal.NON_SKIPPABLE_VIDEO);

			if(!ret)
			{
				ret = Appodeal.isLoaded(Appodeal.SKIPPABLE_VIDEO);
			}
		}

		return ret;
	}

	/**
	 * Only logs each native ad event.
	 */
	private NativeCallbacks nativeCallbacks = new NativeCallbacks()
	{
		@Override
		public void onNativeLoaded(List<NativeAd> list)
		{
			log("onNativeLoaded");
		}

		@Override
		public void onNativeFailedToLoad()
		{
			log("onNativeFailedToLoad");
		}

		@Override
		public void onNativeShown(NativeAd nativeAd)
		{
			log("onNativeShown");
		}

		@Override
		public void onNativeClicked(NativeAd nativeAd)
		{
			log("onNativeClicked");
		}
	};

	/**
	 * Registered in the constructor; only the finished event reaches the manager.
	 */
	private RewardedVideoCallbacks rewardedVideoCallbacks = new RewardedVideoCallbacks() {
		@Override
		public void onRewardedVideoLoaded() {
			log("onRewardedVideoLoaded");
		}

		@Override
		public void onRewardedVideoFailedToLoad() {
			log("onRewardedVideoFailedToLoad");
		}

		@Override
		public void onRewardedVideoShown()
		{
			log("onRewardedVideoShown");
		}

		// The amount and name from the SDK are not forwarded, and mana is always 0. The bonus is
		// the m_bonus stored by the last showVideoBase; for example, bonus "2" gives a JSON
		// containing "bonus" : "2".
		@Override
		public void onRewardedVideoFinished(int amount, String name)
		{
			log("onRewardedVideoFinished");
			m_listener.notify(3, makeJSON("appodeal", "video", 0));
		}
		
		@Override
		public void onRewardedVideoClosed(boolean finished)
		{
			log("onRewardedVideoClosed");
		}
	};

	/**
	 * Sends the same code 3 report as the rewarded video callback when a non-skippable video
	 * finishes; the other events are only logged.
	 */
	private NonSkippableVideoCallbacks nonSkippableVideoCallbacks = new NonSkippableVideoCallbacks()
	{
		@Override
		public void onNonSkippableVideoLoaded()
		{
			log("onNonSkippableVideoLoaded");
		}

		@Override
		public void onNonSkippableVideoFailedToLoad()
		{
			log("onNonSkippableVideoFailedToLoad");
		}

		@Override
		public void onNonSkippableVideoShown()
		{
			log("onNonSkippableVideoShown");
		}

		@Override
		public void onNonSkippableVideoFinished()
		{
			log("onNonSkippableVideoFinished");
			m_listener.notify(3, makeJSON("appodeal", "video", 0));
		}

		@Override
		public void onNonSkippableVideoClosed(boolean finished)
		{
			log("onNonSkippableVideoClosed");
		}
	};

	/**
	 * Sends the same code 3 report as the rewarded video callback when a skippable video finishes;
	 * the other events are only logged.
	 */
	private SkippableVideoCallbacks skippableVideoCallbacks = new SkippableVideoCallbacks()
	{
		@Override
		public void onSkippableVideoLoaded()
		{
			log("onSkippableVideoLoaded");
		}

		@Override
		public void onSkippableVideoFailedToLoad()
		{
			log("onSkippableVideoFailedToLoad");
		}

		@Override
		public void onSkippableVideoShown()
		{
			log("onSkippableVideoShown");
		}

		@Override
		public void onSkippableVideoFinished()
		{
			log("onSkippableVideoFinished");
			m_listener.notify(3, makeJSON("appodeal", "video", 0));
		}

		@Override
		public void onSkippableVideoClosed(boolean finished)
		{
			log("onSkippableVideoClosed");
		}
	};

	/**
	 * Only logs. None of these events reach the manager, so no code 3 follows an interstitial.
	 */
	private InterstitialCallbacks interstitialCallback = new InterstitialCallbacks()
	{
		@Override
		public void onInterstitialLoaded(boolean b)
		{
			log("onInterstitialLoaded " + b);
		}

		@Override
		public void onInterstitialFailedToLoad()
		{
			log("onInterstitialFailedToLoad");
		}

		@Override
		public void onInterstitialShown()
		{
			log("onInterstitialShown");
		}

		@Override
		public void onInterstitialClicked()
		{
			log("onInterstitialClicked");
		}

		@Override
		public void onInterstitialClosed()
		{
			log("onInterstitialClosed");
		}
	};
}
