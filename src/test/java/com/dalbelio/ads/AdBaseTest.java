/*
 * Checks AdBase's helpers directly on anonymous subclasses with no activity or manager. It covers
 * which keys count as valid, how the bonus-video hint and the JSON event text follow the bonus of
 * the last show call, and the millisecond counter with and without the four-argument constructor.
 */
package com.dalbelio.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdBaseTest
{
	@Test
	public void validRejectsNullEmptyAndTheTextNull()
	{
		assertFalse(AdBase.valid(null));
		assertFalse(AdBase.valid(""));
		assertFalse(AdBase.valid("null"));
		assertTrue(AdBase.valid("key"));
	}

	@Test
	public void bonusVideoHintAndJsonFollowTheLastShownBonus()
	{
		AdBase ad = new AdBase(null, null, "test") {};
		assertFalse(ad.isBonusVideoHint());
		assertEquals("{ \"adId\" : \"a\",  \"type\" : \"video\", \"bonus\" : \"null\", \"mana\" : 0}",
				ad.makeJSON("a", "video", 0));

		// Bonuses 1, 2, 3 and a glow: prefix turn the hint on; 4, empty and a bare glow turn it
		// off, whichever show method is used.
		for (String bonus : new String[] {"1", "2", "3", "glow:x"})
		{
			ad.showVideoBase(bonus);
			assertTrue(bonus, ad.isBonusVideoHint());
		}
		for (String bonus : new String[] {"4", "", "glow"})
		{
			ad.showInterstitialBase(bonus);
			assertFalse(bonus, ad.isBonusVideoHint());
		}
		ad.showOfferBase("2");
		assertEquals("{ \"adId\" : \"a\",  \"type\" : \"offer\", \"bonus\" : \"2\", \"mana\" : 5}",
				ad.makeJSON("a", "offer", 5));
	}

	@Test
	public void millisCountFromTheSeedThenFromTheRestart()
	{
		assertEquals(0, new AdBase(null, null, "test") {}.getMillis());

		AdBase timed = new AdBase(null, null, "test", true) {};
		// The four-argument adapter counts from uptime minus 60000 ms, and the expectation takes
		// the absolute value of that distance.
		assertEquals(Math.abs(SystemClock.uptimeMillis() - 60000), timed.getMillis());
		timed.resstart();
		// Advancing the main looper also advances uptime, so the count since resstart reads
		// exactly 5000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(5000, timed.getMillis());
	}
}
