/*
 * Exercises VideoPlayerActivity on its own: each test builds it from an intent with the clip path,
 * fires the surface callbacks so playback can begin, and idles the main looper to deliver player
 * events. Tests cover sizing the surface to the screen width with the video's aspect ratio and
 * finishing on completion, a missing extra or a missing asset. They also cover releasing the
 * player on destroy, the tap-to-skip hint, and copying Game's stored orientation while hiding the
 * system bars. Each GameStart is there to fill Game's shared settings first.
 */
package com.dalbelio.doodleeverything;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.dalbelio.Utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * VideoPlayerActivity started by an intent after Game, playing the test asset clip.mp4, which
 * Robolectric's media player takes as a one-second video.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    private ActivityController<VideoPlayerActivity> controller;

    @Before
    public void startGame() {
        new GameStart();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Starts the activity for path (no extra when null) and creates its surface, as the system
     * does once the window shows.
     */
    private VideoPlayerActivity play(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (path != null) {
            intent.putExtra("VIDEO_PATH_STRING", path);
        }
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = controller.get();
        SurfaceView surfaceView = activity.findViewById(R.id.surfaceView);
        // Nothing creates the surface on its own here, so each registered callback is called by
        // hand; the player is then started once the looper idles.
        for (SurfaceHolder.Callback callback
                : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        return activity;
    }

    private static void tap(VideoPlayerActivity activity, int action) {
        // Idling after each event runs whatever the touch posted, such as a toast or a finish.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheAssetAtScreenWidthAndFinishesOnCompletion() {
        VideoPlayerActivity activity = play("/clip.mp4");
        assertFalse(activity.isFinishing());
        // Setting the shadow's video size and idling delivers the size change from which the
        // activity lays out the surface.
        ReflectionHelpers.setField(shadowOf(activity.player), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(activity.player), "videoHeight", 720);
        shadowOf(Looper.getMainLooper()).idle();

        int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
        ViewGroup.LayoutParams lp = activity.findViewById(R.id.surfaceView).getLayoutParams();
        assertEquals(screenWidth, lp.width);
        // Height is width times 720/1280; for a 480 px wide screen that is 270 px.
        assertEquals((int) (720f / 1280f * screenWidth), lp.height);
        assertTrue(activity.player.isPlaying());

        // Idling one more second lets playback reach its end, and completion finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyDuringPlaybackReleasesThePlayer() {
        // Given without the leading slash here; this form plays as well.
        VideoPlayerActivity activity = play("clip.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer player = shadowOf(activity.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        // Tearing down during playback leaves the player in END, so it is released.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void aSecondTapWithinThreeSecondsOfTheHintSkips() {
        VideoPlayerActivity activity = play("clip.mp4");
        // A press alone shows nothing; only a release counts as a tap.
        tap(activity, MotionEvent.ACTION_DOWN);
        assertEquals(0, ShadowToast.shownToastCount());

        // The first tap shows the hint and keeps playing.
        tap(activity, MotionEvent.ACTION_UP);
        assertEquals("Skip video", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Moving the hint's start 3001 ms back puts the next tap outside the three-second window,
        // so it shows the hint again instead of skipping.
        activity.toast_start = Utils.getTime() - 3001;
        tap(activity, MotionEvent.ACTION_UP);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        // This tap falls within three seconds of the new hint, so the activity finishes with no
        // further toast.
        tap(activity, MotionEvent.ACTION_UP);
        assertTrue(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aMissingExtraOrAssetFinishes() {
        // Both a null path and an asset that does not exist make the activity finish during setup.
        assertTrue(play(null).isFinishing());
        assertTrue(play("/nosuch.mp4").isFinishing());
    }

    @Test
    public void takesGamesOrientationAndHidesTheSystemUi() {
        // Set before the activity is built, since the orientation is taken from the shared
        // settings when it starts.
        Game.getGameResource().put("orientationFromActivity",
                String.valueOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE));
        VideoPlayerActivity activity = play("clip.mp4");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // Only these three flags are compared; any other visibility bits are masked off.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, activity.findViewById(R.id.rootLayout).getSystemUiVisibility() & hidden);
    }
}
