package com.dalbelio.doodleeverything;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts Game the way Android does. AdManager's loading task is held until endLoading, which runs
 * it with its 30 s wait cut short, so no loading thread outlives a test.
 */
final class GameStart {
    private final List<Runnable> mLoading = new ArrayList<Runnable>();

    final ActivityController<Game> controller;

    final Game game;

    GameStart() {
        ShadowPausedAsyncTask.overrideExecutor(mLoading::add);
        controller = Robolectric.buildActivity(Game.class).setup();
        game = controller.get();
    }

    GameStart endLoading() {
        for (Runnable loading : mLoading) {
            Thread.currentThread().interrupt();
            loading.run();
        }
        mLoading.clear();
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }
}
