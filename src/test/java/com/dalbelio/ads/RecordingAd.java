package com.dalbelio.ads;

import android.app.Activity;

import com.dalbelio.iad.IAdsManager;

import java.util.List;

/**
 * A test adapter that writes each call AdManager forwards to it into a shared list, and takes the
 * back press when told to.
 */
public class RecordingAd extends AdBase
{
	private final List<String> m_calls;
	private final boolean m_takesBack;

	public RecordingAd(Activity ctx, IAdsManager mng, String name, List<String> calls, boolean takesBack)
	{
		super(ctx, mng, name);
		m_calls = calls;
		m_takesBack = takesBack;
	}

	/**
	 * Puts the adapter into the manager's loaded adapters under key.
	 */
	public static void addTo(IAdsManager mng, String key, AdBase ad)
	{
		((AdManager) mng).m_ads.put(key, ad);
	}

	@Override
	public boolean onBackPressed()
	{
		m_calls.add(AD_NAME + " back");
		return m_takesBack;
	}

	@Override public void onStart()   { m_calls.add(AD_NAME + " start"); }
	@Override public void onResume()  { m_calls.add(AD_NAME + " resume"); }
	@Override public void onPause()   { m_calls.add(AD_NAME + " pause"); }
	@Override public void onStop()    { m_calls.add(AD_NAME + " stop"); }
	@Override public void onDestroy() { m_calls.add(AD_NAME + " destroy"); }
}
