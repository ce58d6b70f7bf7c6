/*
 * Starts Game through the normal activity lifecycle and finishes the ads loading. Then checks that
 * onCreate filled the shared settings from resources and the requested orientation, that the ads
 * manager is an AdManager with appodeal ready, and that billing is enabled.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalbelio.ads.AdManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Test
    public void startMakesSettingsAdsAndBilling() {
        Game game = new GameStart().endLoading().game;

        assertEquals("YOUR_APPODEAL_APP_KEY", Game.getGameResource().get("appodeal_id"));
        assertEquals(game.getRequestedOrientation(),
                Game.getGameResource().getInteger("orientationFromActivity", 99));
        assertTrue(game.mAdsManager instanceof AdManager);
        assertTrue(game.mAdsManager.hasInterstitial("appodeal"));
        assertTrue(game.mInApp.isInAppEnabled());
    }
}
