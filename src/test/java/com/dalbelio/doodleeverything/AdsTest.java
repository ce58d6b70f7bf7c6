/*
 * Drives the ads manager that Game creates, through its public IAdsManager calls, and records what
 * reaches the game side. Each test starts a fresh Game whose loading task is held, so calls made
 * before endLoading show what happens while no network is loaded. Notifications are stored as the
 * command number followed by its data, so both the kind and the order of events can be asserted.
 * RecordingAd adapters are added by hand to check lifecycle and back-press routing alongside the
 * loaded appodeal adapter.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dalbelio.ads.RecordingAd;
import com.dalbelio.iad.IAdsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shows and counts ads from Game, with the game side's handlers for commands 1-4 in its callbacks
 * map.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final List<String> mNotified = new ArrayList<String>();

    private GameStart mStart;

    private IAdsManager mAds;

    @Before
    public void startGame() {
        mStart = new GameStart();
        // The copy into a final local is needed because the lambda cannot capture the changing
        // loop variable.
        for (int cmd = 1; cmd <= 4; cmd++) {
            final int command = cmd;
            mStart.game.mCallbacks.put(cmd, data -> mNotified.add(command + " " + data));
        }
        mAds = mStart.game.mAdsManager;
    }

    private static String videoEnd(String bonus) {
        return "3 { \"adId\" : \"appodeal\",  \"type\" : \"video\", \"bonus\" : \"" + bonus
                + "\", \"mana\" : 0}";
    }

    @Test
    public void appodealLoadsAfterTheWaitAndCallsBeforeReturnEarly() {
        // Seeds the appodeal counter in default shared preferences before loading; until
        // endLoading every query answers false or 0 and every show or spend is dropped with no
        // notification.
        PreferenceManager.getDefaultSharedPreferences(mStart.game).edit().putInt("AppodealImpl", 3).commit();
        assertFalse(mAds.hasInterstitial("appodeal"));
        assertFalse(mAds.hasVideo("all"));
        assertEquals(0, mAds.getPoints("appodeal", "1"));
        mAds.showVideo("appodeal", "1");
        mAds.showInterstitial("all", "1");
        mAds.spendPoints("appodeal", "1");
        assertEquals(Collections.emptyList(), mNotified);

        mStart.endLoading();
        assertTrue(mAds.hasInterstitial("appodeal"));
        // Once loaded, the seeded 3 points are read back.
        assertEquals(3, mAds.getPoints("appodeal", "1"));
    }

    @Test
    public void appodealIsAbsentWithoutAValidIdAndTheRestStillLoads() {
        // Null, empty and the text null are all rejected, so appodeal never loads, while the
        // tapjoy adapter added by hand still receives lifecycle calls.
        for (String id : new String[] {null, "", "null"}) {
            GameStart start = new GameStart();
            List<String> calls = new ArrayList<String>();
            RecordingAd.addTo(start.game.mAdsManager, "tapjoy",
                    new RecordingAd(start.game, start.game.mAdsManager, "tapjoy", calls, false));
            // The id is overwritten after onCreate but before endLoading, so the test relies on
            // the loading task reading the setting when it runs.
            Game.getGameResource().put("appodeal_id", id);
            start.endLoading();

            assertFalse(start.game.mAdsManager.hasInterstitial("appodeal"));
            start.game.mAdsManager.onResume();
            assertEquals(Arrays.asList("tapjoy resume"), calls);
        }
    }

    @Test
    public void interstitialTurnsMusicOffAndShowsByNameOrAll() {
        mStart.endLoading();
        assertTrue(mAds.hasInterstitial("appodeal"));
        assertTrue(mAds.hasInterstitial("ALL"));

        mAds.showInterstitial("appodeal", "");
        mAds.showInterstitial("All", "");
        // A shown interstitial reaches the game as command 4 with the network name; all matches in
        // any case (ALL, All), while network names must match exactly, as Appodeal in a later test
        // gets nothing.
        assertEquals(Arrays.asList("4 appodeal", "4 appodeal"), mNotified);
    }

    @Test
    public void rewardedVideoEndsWithItsBonus() {
        mStart.endLoading();
        assertTrue(mAds.hasVideo("appodeal"));

        mAds.showVideo("appodeal", "1");
        mAds.showVideo("all", "glow:x");
        // A rewarded video sends command 4 when shown, then command 3 with the JSON event carrying
        // its bonus and mana 0.
        assertEquals(Arrays.asList("4 appodeal", videoEnd("1"), "4 appodeal", videoEnd("glow:x")),
                mNotified);
    }

    @Test
    public void offersAndUnknownNetworksDoNothing() {
        mStart.endLoading();
        // Offers are not supported by the appodeal adapter, so both the query and the show do
        // nothing.
        assertFalse(mAds.hasOffer("appodeal"));
        assertFalse(mAds.hasOffer("all"));
        mAds.showOffer("appodeal", "1");
        mAds.showOffer("all", "1");

        assertFalse(mAds.hasInterstitial("nosuch"));
        assertFalse(mAds.hasVideo("nosuch"));
        assertEquals(0, mAds.getPoints("nosuch", "1"));
        mAds.showVideo("nosuch", "1");
        mAds.showInterstitial("Appodeal", "1");
        assertEquals(Collections.emptyList(), mNotified);
    }

    @Test
    public void pointsAreTheAdaptersCounterAndSpendingClearsIt() {
        mStart.endLoading();
        // Written after loading, yet still seen, so points are read from preferences on each call;
        // spending stores 0 back under the same key.
        PreferenceManager.getDefaultSharedPreferences(mStart.game).edit().putInt("AppodealImpl", 7).commit();
        assertEquals(7, mAds.getPoints("appodeal", "1"));

        mAds.spendPoints("appodeal", "1");
        assertEquals(0, mAds.getPoints("appodeal", "2"));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(mStart.game).getInt("AppodealImpl", -1));
    }

    @Test
    public void notifyReachesOnlyARegisteredHandler() {
        // With handler 2 removed, notify(2) is silently dropped rather than failing.
        mStart.game.mCallbacks.remove(2);
        mAds.notify(2, "music");
        mAds.notify(1, "bonus");
        assertEquals(Arrays.asList("1 bonus"), mNotified);
    }

    @Test
    public void lifecycleReachesTheAdaptersAndTheFirstTakerStopsTheBackPress() {
        mStart.endLoading();
        List<String> calls = new ArrayList<String>();
        RecordingAd.addTo(mAds, "a", new RecordingAd(mStart.game, mAds, "a", calls, true));
        RecordingAd.addTo(mAds, "b", new RecordingAd(mStart.game, mAds, "b", calls, true));

        // Each step reaches both added adapters; sorting keeps the check independent of the order
        // in which the manager visits them.
        mStart.controller.pause().stop().restart().resume();
        Collections.sort(calls);
        assertEquals(Arrays.asList("a pause", "a resume", "a start", "a stop",
                "b pause", "b resume", "b start", "b stop"), calls);

        calls.clear();
        mStart.game.onBackPressed();
        // Both adapters would take the press, yet only one is asked: the first that answers true
        // stops the loop and Game does not finish.
        assertEquals(1, calls.size());
        assertFalse(mStart.game.isFinishing());

        mStart.controller.destroy();
        assertTrue(calls.containsAll(Arrays.asList("a destroy", "b destroy")));
    }

    @Test
    public void gameGoesBackOnlyWhenNoAdapterTookTheBackPress() {
        mStart.endLoading();
        List<String> calls = new ArrayList<String>();
        RecordingAd.addTo(mAds, "a", new RecordingAd(mStart.game, mAds, "a", calls, false));

        // Adapter a declines, so Game falls back to Activity.onBackPressed, which finishes it.
        mStart.game.onBackPressed();
        assertEquals(Arrays.asList("a back"), calls);
        assertTrue(mStart.game.isFinishing());
    }
}
