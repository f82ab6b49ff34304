package com.fenvalia.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvalia.puzzle.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as GameStart does before each test, and ends it after. */
@RunWith(HostRunner.class)
public abstract class GameCase {
    protected ActivityController<MainActivity> game;
    protected MainActivity activity;

    @Before
    public void startGame() throws Exception {
        game = GameHost.start();
        activity = game.get();
        await(() -> engineCalls().contains("onResume()"));
    }

    @After
    public void endGame() {
        if (!activity.isDestroyed()) {
            game.pause().stop().destroy();
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until the condition holds, while the game's own threads work. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    /** The calls that reached the engine, in order. */
    protected static List<String> engineCalls() {
        return logged(EngineStandIn.TAG);
    }

    /** The messages logged under the tag, in order. */
    protected static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }
}
