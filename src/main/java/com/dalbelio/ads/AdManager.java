/*
 * Implements IAdsManager by passing calls on to ad network wrappers that it creates by reflection.
 * init stores the activity, the resource map and the callback map, then starts InitAds. InitAds
 * waits 30 seconds, builds two wrappers on its background thread and the rest on the UI thread,
 * and only then sets isInit. Until isInit is set, every lifecycle, show, has and points call
 * returns a default. After that, each call is routed either to one wrapper looked up by network
 * name or, for "all", to the wrappers in turn. Wrappers report back through notify, which forwards
 * to the callback registered for the command code.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.dalbelio.iad.IAdsManager;
import com.dalbelio.iad.IAdsManagerCallback;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class AdManager implements IAdsManager
{
	private static final String TAG="AdManager";
	/**
	 * Delay in milliseconds before any network is created, so wrappers appear about 30 seconds
	 * after init.
	 */
	private static final long WAIT_TIME=30000;
	public static final String AMAZONE="amazone";
	public static final String NATIVEX="nativex";
	public static final String ADTOAPP="adtoapp";
	public static final String TAPJOY="tapjoy";
	public static final String APPLOVIN="applovin";
	public static final String APPLIFIER="applifier";
	public static final String FLYMOB="flymob";
	public static final String HEYZAP="heyzap";
	public static final String ADS="admob";
	public static final String ALL="all";
	public static final String OFFERTORO = "offertoro";
	public static final String ADGATEMEDIA = "adgatemedia";
	public static final String SUPERSONIC = "supersonic";
	public static final String PEAK = "peak";
	public static final String APPSPONSOR = "appsponsor";
	public static final String APPODEAL = "appodeal";
	
	
	
	/**
	 * Keyed by the ID strings passed to findAndInitAds, which match the public constants above,
	 * for example "applovin". A network whose class fails to load or construct has no entry.
	 * HashMap iteration order is unspecified, so "all" requests reach the networks in no fixed
	 * order.
	 */
	Map<String, AdBase> m_ads =new HashMap<String, AdBase>();
	
	@Override
	public void showDebug()
	{
	}
	
	/**
	 * Maps notify command codes to callbacks. It is null until init runs, and notify reads it
	 * without checking isInit, so init must come first.
	 */
	Map<Integer, IAdsManagerCallback> mCallbacks = null;
	Activity mMainActivity = null;
	/**
	 * Written on the UI thread once every wrapper is built, and read by every public call below.
	 */
	volatile Boolean isInit = false;
	Map<String, String> mResources;
	
	void log(String msg)
	{
		if (AdBase.DEBUG)
			Log.e(TAG, msg);
	}
	@Override
	public void init(Activity mainActivity, Map<String, String> resources,Map<Integer, IAdsManagerCallback> callbacks)
	{
		mMainActivity = mainActivity;
		mCallbacks = callbacks;
		mResources = resources;
		
		Log.e(TAG, "init");
		// Returns at once; networks are added later on other threads.
		new InitAds().execute();
	}
	/**
	 * Loads com.dalbelio.ads.<name>, which needs a public (Activity, IAdsManager, Map) constructor.
	 * If the class is missing or construction throws, the failure is logged and that network is
	 * simply absent from m_ads.
	 */
	private void findAndInitAds(String name, String ID)
	{
		try {
			Log.e(TAG, name + " start");
			
			Class<?> clazz = Class.forName("com.dalbelio.ads."+name);
			
			Constructor<?> constructor = clazz.getConstructor(Activity.class, IAdsManager.class,Map.class);
			AdBase ads = (AdBase) constructor.newInstance(mMainActivity,this,mResources);
			m_ads.put(ID, ads);
			Log.e(TAG, name + " end");
		} catch (Exception e) {
			// newInstance wraps anything the constructor throws in InvocationTargetException,
			// including an Error such as AppodealImpl's missing-key Error. Taking the cause gives
			// the real message.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			Log.e(TAG, name + " error "+ cause.getMessage());
		}
	}
	class InitAds extends AsyncTask<Runnable, Void, Void>
	{
		@Override
		protected Void doInBackground(Runnable... params)
		{
			Log.e(TAG, "start init ads wait");
			
			try {
				// If the sleep is interrupted, the stack trace is printed and loading goes ahead
				// without the full wait.
				Thread.sleep(WAIT_TIME);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} 
			
			Log.e(TAG, "start init ads");
			// These two wrappers are built on the background thread; all the later ones are built
			// on the UI thread.
			findAndInitAds("AdtoAppImpl", "adtoapp");
			findAndInitAds("AppodealImpl", "appodeal");
            // runOnUiThread posts the remaining work to the main thread, and doInBackground
            // returns without waiting for it.
            mMainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					findAndInitAds("TapjoyImpl", "tapjoy");
					findAndInitAds("ApplovinImpl", "applovin");
					findAndInitAds("ApplifierImpl", "applifier");
					findAndInitAds("AppSponsorImpl", "appsponsor");
					findAndInitAds("HeyzapImpl", "heyzap");

					findAndInitAds("FlymobImpl", "flymob");

					// The thresholds differ by one: Peak needs API above ICE_CREAM_SANDWICH,
					// OfferToro that level or above. On that level only OfferToro loads.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						findAndInitAds("PeakImpl", "peak");
					}
					findAndInitAds("AmazonImpl","amazone");
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						findAndInitAds("OfferToroImpl","offertoro");
					}
					findAndInitAds("AdGateMediaImpl","adgatemedia");
					
					findAndInitAds("SupersonicImpl","supersonic");
					findAndInitAds("NativeXImpl","nativex");

					
					// Set last, so public calls only use m_ads after the UI-thread entries have
					// been added.
					synchronized(isInit)
					{
						isInit=true;
					}
					
				}
			});
			

			return null;
		}
	}
	@Override
	public boolean onBackPressed()
	{
		log("onBackPressed");
		synchronized(isInit)
		{
			if(!isInit)
				return false;
		}
		boolean ret = false;
		// Offers the back press to each wrapper until one returns true. If a wrapper throws, the
		// exception is printed and the next wrapper is tried.
		for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
		{	
			try{
				ret = entry.getValue().onBackPressed();
				if(ret)
				{
					break;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    }
		return ret;
	}

	@Override
	public void onStart()
	{
		log("onStart");
		synchronized(isInit)
		{
			if(!isInit)
				return;
		}
		// Each wrapper gets the event even if an earlier one throws; the other lifecycle methods
		// below loop the same way.
		for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
		{	
			try{
				entry.getValue().onStart();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    }
	}
	
	@Override
	public void onResume()
	{
		log("onResume");
		
		synchronized(isInit)
		{
			if(!isInit)
				return;
		}
		for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
		{	
			try{
				entry.getValue().onResume();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    }
	}



	@Override
	public void onPause()
	{
		log("onPause");

		synchronized(isInit)
		{
			if(!isInit)
				return;
		}
		for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
		{	
			try{
				entry.getValue().onPause();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    }
	}

	@Override
	public void onStop()
	{
		log("onStop");

		synchronized(isInit)
		{
			if(!isInit)
				return;
		}
		for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
		{	
			try{
				entry.getValue().onStop();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    }
	}
	@Override
	public void onDestroy()
	{
		log("onDestroy");

		synchronized(isInit)
		{
			if(!isInit)
				return;
		}
		for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
		{	
			try{
				entry.getValue().onDestroy();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	    }
	}
	@Override
	public void showOffer(final String ad, final String bonus)
	{
		log("showAd : "+ad+" : "+bonus);

		synchronized(isInit)
		{
			if(!isInit)
				return;
		}
		
		// Runs on the UI thread, so showOffer returns before the ad is shown.
		mMainActivity.runOnUiThread(new Runnable()
    	{
            @Override
			public void run()
            {
            	// ad must be non-null. Only this "all" test ignores case, while the lookup below
            	// is exact, so "ALL" reaches every wrapper but "AppLovin" finds nothing.
            	if(ad.toLowerCase().compareTo(ALL)==0)
        		{
        			// Shows from the first wrapper, in map order, that reports an offer; if none
        			// does, nothing is shown.
        			for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
        			{	
        				try{
        					if(entry.getValue().hasOffer())
	        				{
	        					entry.getValue().showOfferBase(bonus);
	        					break;
	        				}
        				}
        				catch(Exception e)
        				{
        					e.printStackTrace();
        				}
        				
        		    }
        			return;
        		}
            	// An unknown name is ignored silently.
            	AdBase a = m_ads.get(ad);
            	if(a!=null)
        		{
        			try{
        				a.showOfferBase(bonus);
        			}
        			catch(Exception e)
        			{
        				e.printStackTrace();
        			}
        		}
            }
    	});
	}
	@Override
	public void showInterstitial(final String ad, final String bonus)
	{
		log("showInterstitial : "+ad+" : "+bonus);

		synchronized(isInit)
		{
			if(!isInit)
				return;
		}
		
		mMainActivity.runOnUiThread(new Runnable()
    	{
            @Override
			public void run()
            {
            	// Same routing as showOffer, using hasInterstitial and showInterstitialBase.
            	if(ad.toLowerCase().compareTo(ALL)==0)
        		{
        			for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
        			{	
        				try{
        					if(entry.getValue().hasInterstitial())
	        				{
        						entry.getValue().showInterstitialBase(bonus);
	        					break;
	        				}
        				}
        				catch(Exception e)
        				{
        					e.printStackTrace();
        				}
        				
        		    }
        			return;
        		}
            	
            	AdBase a = m_ads.get(ad);
            	if(a!=null)
        		{
        			try{
        				a.showInterstitialBase(bonus);
        			}
        			catch(Exception e)
        			{
        				e.printStackTrace();
        			}
        		}
            }
    	});
	}

	
	@Override
	public void showVideo(final String ad, final String bonus)
	{
		log("showVideo : "+ad+" : "+bonus);

		synchronized(isInit)
		{
			if(!isInit)
				return; 
		}
		
		mMainActivity.runOnUiThread(new Runnable()
    	{
            @Override
			public void run()
            {
            	// Same routing as showOffer, using hasVideo and showVideoBase.
            	if(ad.toLowerCase().compareTo(ALL)==0)
        		{
        			for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
        			{	
        				try{
        					if(entry.getValue().hasVideo())
	        				{
        						entry.getValue().showVideoBase(bonus);
	        					break;
	        				}
        				}
        				catch(Exception e)
        				{
        					e.printStackTrace();
        				}
        				
        		    }
        			return;
        		}
        		
            	AdBase a = m_ads.get(ad);
            	if(a!=null)
        		{
        			try{
        				a.showVideoBase(bonus);
        			}
        			catch(Exception e)
        			{
        				e.printStackTrace();
        			}
        		}
            }
    	});
	}
	
	@Override
	public int getPoints(String ad,String  bonus)
	{
		log("getPoints:"+bonus);
		
		synchronized(isInit)
		{
			if(!isInit)
				return 0;
		}
		// Returns 0 before init, for an unknown name, or when the wrapper throws. Otherwise it
		// returns the wrapper's getPoints, which in AdBase reads the stored count.
		int count=0;
		AdBase a = m_ads.get(ad);
		if(a!=null)
		{
			try{
				count=a.getPoints(bonus);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				count=0;
			}
		}
		else
		{
			log("getPoints:"+bonus+" is null");
		}
		return count;
	}
	
	@Override
	public void spendPoints(String ad,String  bonus)
	{
		log("spendPoints"+bonus);

		synchronized(isInit)
		{
			if(!isInit)
				return;
		}
		
		// Spending is only forwarded; AdBase's default resets the stored count to 0.
		AdBase a = m_ads.get(ad);
		if(a!=null)
		{
			try{
				a.spendPoints(bonus);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void notify(int cmd, String data)
	{
		if(AdBase.DEBUG)
		{
			
			// Codes are only logged here, and only when DEBUG is on. Codes 3 and 4 match what
			// AppodealImpl sends after a video and before a show.
			switch (cmd)
			{
	    	case 1:
	    		log("notify FORCE_CHECK_BONUS data="+data);
	    		break;
	    	case 2:
	    		log("notify force update music settings data="+data);
	    	
	    		break;
	    	case 3:
	    		log("notify end show ad data="+data);
	    		break;
	    	case 4:
	    		log("notify turn music off data="+data);
	    		break;
	    	
	    	}
			
		}
		// Does not check isInit. A code with no registered callback is dropped.
		IAdsManagerCallback calback = mCallbacks.get(cmd);
		if(calback!=null)
		{
			calback.callback(data);
		}
	}
	@Override
	public boolean hasOffer(String ad)
	{
		log("hasOffer "+ad);
		synchronized(isInit)
		{
			if(!isInit)
				return false;
		}
		
		// Returns true as soon as any wrapper has an offer; a wrapper that throws counts as having
		// none.
		if(ad.toLowerCase().compareTo(ALL)==0)
		{
			for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
			{	
				try{
					if(entry.getValue().hasOffer())
    				{
    					return true;
    				}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
		    }
			return false;
		}
		// False for an unknown name or when the wrapper's hasOffer throws.
		boolean val = false;
    	AdBase a = m_ads.get(ad);
    	if(a!=null)
		{
			try{
				val = a.hasOffer();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
    	return val;
	}
	@Override
	public boolean hasInterstitial(String ad)
	{
		log("hasInterstitial "+ad);
		
		synchronized(isInit)
		{
			if(!isInit)
				return false;
		}
		
		if(ad.toLowerCase().compareTo(ALL)==0)
		{
			for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
			{	
				try{
					if(entry.getValue().hasInterstitial())
    				{
    					return true;
    				}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
		    }
			return false;
		}
		// False for an unknown name or when the wrapper's hasInterstitial throws.
		boolean val = false;
    	AdBase a = m_ads.get(ad);
    	if(a!=null)
		{
			try{
				val = a.hasInterstitial();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
    	return val;
	}
	@Override
	public boolean hasVideo(String ad)
	{
		log("hasVideoExact "+ad);

		synchronized(isInit)
		{
			if(!isInit)
				return false;
		}
		// Same "all" scan as hasOffer, using hasVideo.
		if(ad.toLowerCase().compareTo(ALL)==0)
		{
			for (Map.Entry<String, AdBase> entry : m_ads.entrySet())
			{	
				try{
					if(entry.getValue().hasVideo())
    				{
    					return true;
    				}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
		    }
			return false;
		}
		
		boolean val = false;
    	AdBase a = m_ads.get(ad);
    	if(a!=null)
		{
			// Unlike hasOffer and hasInterstitial, an exception thrown here is not caught and
			// reaches the caller.
			val = a.hasVideo();
		}
    	return val;
	}
}
