/*
 * Plays a video from the app's assets in a full-screen SurfaceView and finishes the activity when
 * playback completes, fails, or the user skips it. onCreate reads the orientation to request,
 * hides the system bars and calls play. play creates the MediaPlayer and registers a surface
 * callback; the asset is opened only once the surface exists, and the prepared listener then sizes
 * the view to the video's aspect ratio and starts playback. A tap shows a skip hint, and a second
 * tap within 3 seconds calls endVideo, which releases the player and finishes. A Handler hides the
 * system bars again one second after onPostCreate.
 */
package com.dalbelio.doodleeverything;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalbelio.Utils.Utils;

public class VideoPlayerActivity extends Activity {
    
    /**
     * Created in play and set to null by endVideo or onDestroy; onTouchEvent treats null as
     * nothing left to skip.
     */
    MediaPlayer player;
    LinearLayout rootLayout; 
    /**
     * Requested again on each onResume; onCreate reads it from the game resource key
     * "orientationFromActivity", falling back to the orientation currently requested.
     */
    int mOrientation = -1;
    /**
     * True only on HONEYCOMB or later; hideSystemUI and showSystemUI return at once when it is
     * false.
     */
    boolean m_enableHideSystemUI;
    /**
     * Clock reading from Utils.getTime taken when the skip hint was last shown; -1 until the first
     * hint.
     */
    long toast_start = -1;
    /**
     * Keeps setDataSource from being called a second time on the same player, which MediaPlayer
     * rejects once it has left the idle state.
     */
    boolean m_sourceSet;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);
        rootLayout = findViewById(R.id.rootLayout);
        
        mOrientation = Game.getGameResource().getInteger("orientationFromActivity", getRequestedOrientation());
        
        m_enableHideSystemUI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
        if (m_enableHideSystemUI) {
            hideSystemUI();
            rootLayout.setOnSystemUiVisibilityChangeListener( new ViewListener() );
        }
        
        // Only creates the player and registers the surface callback; loading and playback start
        // later from surfaceCreated.
        play();
    }
    
    private void play() {
        final SurfaceView surfaceView = findViewById(R.id.surfaceView);
        final SurfaceHolder holder = surfaceView.getHolder();

        player = new MediaPlayer();
        
        // Registered before any data source is set, so a finished video leads to endVideo.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                endVideo();
            }});

        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The data source is only opened once the surface exists, so the player always has
                // a display to draw into. A surface re-created later only gets the display.
                player.setDisplay(holder);
                if (m_sourceSet) {
                    return;
                }
                // If the extra is missing, videoPath is null and indexOf throws, which the catch
                // below turns into endVideo.
                String videoPath = getIntent().getStringExtra("VIDEO_PATH_STRING");
                try {
                    // asset paths must not start with a slash
                    while (videoPath.indexOf('/') == 0) {
                        // Example: "//movies/intro.mp4" loses one slash per pass and ends as
                        // "movies/intro.mp4".
                        videoPath = videoPath.substring(1, videoPath.length());
                    }
                    // Any failure here, such as an asset that openFd cannot open, reaches the
                    // catch and ends the activity.
                    AssetFileDescriptor afd = getAssets().openFd(videoPath);
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    m_sourceSet = true;
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            int videoWidth = mp.getVideoWidth();
                            int videoHeight = mp.getVideoHeight();
                            int screenWidth = VideoPlayerActivity.this.getWindowManager().getDefaultDisplay().getWidth();
                            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
                            lp.width = screenWidth;
                            // Float division keeps the ratio from truncating to 0. Example: a
                            // 1280x720 video on a screen 1080 wide gives 720 / 1280 * 1080 =
                            // 607.5, cast to 607.
                            lp.height = (int)((float)videoHeight / videoWidth * screenWidth);
                            surfaceView.setLayoutParams(lp);
                            mp.start();
                        }});
                    // Returns at once; onPrepared later sizes the view and starts playback.
                    player.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    endVideo();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }});
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;
        // Only ACTION_UP drives the skip logic; other actions get the default handling.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            result = super.onTouchEvent(event);
        } else if (player == null) {
            result = false;
        } else {
            // While toast_start is -1 the difference is curr_time + 1, so for any clock reading
            // above 2999 the first tap only shows the hint.
            final long curr_time = Utils.getTime();
            // a second tap within 3 seconds of the hint skips the video
            if (curr_time - toast_start < 3000) {
                endVideo();
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The time is taken when the runnable runs, which is when the hint is
                        // shown.
                        toast_start =  Utils.getTime();
                        Toast toast = Toast.makeText(getApplicationContext(), "Skip video", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                });
            }
            // ACTION_UP is consumed whether it skipped or showed the hint.
            result = true;
        }
        return result;
    }
    
    private void endVideo() {
        // Nulling the player makes a second call skip the release; finish still runs each time.
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        finish();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        setRequestedOrientation(mOrientation);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Drops a pending delayed hide so it does not run while the activity is paused.
        mHideSystemUiHandler.removeMessages(0);
    }

    @Override
    protected void onDestroy() {
        // Releases the player when the activity goes before the video ends, for example on back.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
    
    private class ViewListener implements View.OnSystemUiVisibilityChangeListener {
        
        public void onSystemUiVisibilityChange(int visibility) {
        }
    }
    
    /**
     * Each later API branch replaces the flags rather than adding to them, so a KITKAT device gets
     * only the immersive-sticky set.
     */
    private void hideSystemUI() {
        if (!m_enableHideSystemUI) {
            return;
        }
        int apiLevel = Build.VERSION.SDK_INT;
        int newUiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (apiLevel >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        if (apiLevel >= Build.VERSION_CODES.KITKAT) {
            newUiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        rootLayout.setSystemUiVisibility(newUiOptions);
    }

    private void showSystemUI() {
        if (!m_enableHideSystemUI) {
            return;
        }
        // The layout flags keep content laid out as if the bars were hidden, while the bars
        // themselves are shown.
        int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        rootLayout.setSystemUiVisibility(newUiOptions);
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceBundle ) {
        super.onPostCreate(savedInstanceBundle);
        delayedHide(1000);
    }

    private void delayedHide(int delayMillis) {
        // Removing first leaves only the newest hide request pending.
        mHideSystemUiHandler.removeMessages(0);
        mHideSystemUiHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * The no-argument Handler binds to the looper of the thread running the field initializer, the
     * main thread for an activity, so hideSystemUI runs there.
     */
    Handler mHideSystemUiHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }        
    }; 
}
