/*
 * Base class for each ad network wrapper. It holds the host Activity, the IAdsManager to call
 * back, a name that also serves as the SharedPreferences key for that network's stored points, and
 * the bonus string of the last show request. AdManager calls the public show*Base methods, which
 * record the bonus and then call the overridable show* hook. Subclasses later pass that bonus back
 * inside makeJSON. The defaults report no ads and do nothing on lifecycle events.
 */
package com.dalbelio.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalbelio.iad.IAdsManager;

public abstract class AdBase
{
	/**
	 * Gates the log helpers here and in AdManager; while it is false, nothing is written through
	 * them.
	 */
	static boolean DEBUG = false;
	
	
	TimerElapsed timer=null;
	
	
	/**
	 * Rejects null, the empty string and the literal text "null"; any other string passes,
	 * including one made only of spaces.
	 */
	public static final boolean valid(String s)
	{
		try{
			if(s != null && !s.isEmpty() && s.compareTo("null") != 0 )
			{
				return true;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	public void runAfter(final Runnable r)
    {
    	// Each call starts a new plain thread for r, off the UI thread.
    	new Thread(r).start();
    }
	
	void resstart() {
    	if(timer!=null)
    		timer.resstart();
    }
	
	long getMillis() {
    	if(timer!=null)
    		return timer.getMillis();
    	else
    		return 0;
    }
	
	/**
	 * Measures time since the last resstart using uptime, which does not count deep sleep. Until
	 * resstart is first called the reference value is 60000, so at uptime 100000 getMillis returns
	 * 40000.
	 */
	private class TimerElapsed {
	    Long timer=0L;
	    
	    TimerElapsed() {
	    	timer=60000L;
	    }
	    
	    long getMillis() {
	    	long millis_this = SystemClock.uptimeMillis();
	    	return Math.abs(millis_this - timer);
	   	}
	    
	    void resstart() {
	    	timer=SystemClock.uptimeMillis();
	   	}
	};

	
	
	
	public AdBase(final Activity ctx, final IAdsManager mng,final String name)
	{
		m_context = ctx;
		m_listener = mng;
		AD_NAME = name;
		timer=null;
	}
	
	/**
	 * With make_timer false, getMillis returns 0 and resstart does nothing.
	 */
	public AdBase(final Activity ctx, final IAdsManager mng,final String name,  boolean make_timer)
	{
		m_context = ctx;
		m_listener = mng;
		AD_NAME = name;
		
		if(make_timer)
			timer = new TimerElapsed();
		else
			timer=null;
		
		
	}
	
	
	
	public boolean onBackPressed()
	{
		return false;
	}
	
	public void onResume()  {}
	public void onStart() {}
	public void onPause() {}
	public void onDestroy() {}
	public void onStop() {}
	
	public void showDebug() {}

	/**
	 * The bonus argument is ignored; the result is the count stored under AD_NAME.
	 */
	public int getPoints(String bonus)
	{
		return getPoints_();
	}
	public void spendPoints(String bonus)
	{
		spendPoints_();
	}
	
	public void showOffer() {}
	public void showInterstitial() {}
	public void showVideo() {}
	
	public boolean hasOffer()  					{return false;}
	public boolean hasInterstitial()  			{return false;}
	public boolean hasVideo() 					{return false;}
	
	
	public void showInterstitialBase(String b)
	{
		m_bonus=b;
		showInterstitial();
	}
	public void showOfferBase(String b)
	{
		m_bonus=b;
		showOffer();
	}
	public void showVideoBase(String b)
	{
		m_bonus=b;
		showVideo();
	}
	
	/**
	 * True for the bonus values "1", "2" or "3", or for any value starting with "glow:"; false for
	 * null or empty.
	 */
	public boolean isBonusVideoHint()
	{
		if(m_bonus!=null && !m_bonus.isEmpty() )
		{
			if(m_bonus.equals("1") )
				return true;
			if(m_bonus.equals("2") )
				return true;
			if(m_bonus.equals("3") )
				return true;
			if(m_bonus.startsWith("glow:") )
				return true;
		}
		return false;
	}
	
	
	String makeJSON(String id, String t, String bonus, int mana)
	{
		// Values are inserted as given. For example, id "appodeal", type "video", bonus "2" and
		// mana 0 give { "adId" : "appodeal", "type" : "video", "bonus" : "2", "mana" : 0}. A null
		// bonus is written as the quoted text "null".
		return "{ \"adId\" : \""+id+"\",  \"type\" : \""+t+"\", \"bonus\" : \""+bonus+"\", \"mana\" : "+mana+"}";
	}
	
	
	String makeJSON(String id, String t, int mana)
	{
		return makeJSON(id, t, m_bonus, mana);
	}
	
	
	void addPoints_(int points)
	{
		if(m_context!=null)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);

			// Points add up under the key AD_NAME, so each network name keeps its own count; a
			// missing key starts at 0.
			int points_count = settings.getInt(AD_NAME, 0);
			SharedPreferences.Editor editor  = settings.edit();
			points_count += points;
			editor.putInt(AD_NAME, points_count);
			editor.commit();
		}
    }
	
	public int getPoints_()
	{
		int points_count = 0;
		if(m_context!=null)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
			points_count = settings.getInt(AD_NAME, 0);
			Log.i(AD_NAME, "getPoints "+points_count);
		}
		return points_count;
	}
	
	
	
	public void spendPoints_()
	{
		if(m_context!=null)
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(m_context);
			SharedPreferences.Editor editor  = settings.edit();
			// Spending clears the whole count to 0 rather than subtracting an amount.
			editor.putInt(AD_NAME, 0);
			editor.commit();
		}
	}
	
	void log(String msg)
	{
		if(DEBUG)
			Log.i("AdManager "+AD_NAME, msg);
	}
	
	
	final Activity m_context; 
	IAdsManager m_listener;
	/**
	 * Set by each show*Base call before the show hook runs, and read by makeJSON and
	 * isBonusVideoHint. It keeps its value until the next show request.
	 */
	protected String m_bonus;
	boolean isOffer=false;
	
	String AD_NAME="";
	boolean tested_ID=false;
}
