/*
 * The game's start on its host here. Robolectric creates MainApplication from the manifest;
 * GameHost does the host's part and builds MainActivity. This prints the app's log and what the
 * started game holds, then pauses and destroys it. Run: mvn -B -ntp test -Dtest=GameStart
 */
package com.fenvalia.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvalia.engine.CPActivity;
import com.fenvalia.puzzle.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(HostRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> game = GameHost.start();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
        ShadowLog.stream = System.out;

        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("activity: " + game.get().getClass().getName());
        System.out.println("view: " + CPActivity.view);
        System.out.println("productFilenames: " + CPActivity.productFilenames);
        System.out.println("store available: " + CPActivity.isStoreAvailable());
        System.out.println("startup mode: " + game.get().getStartupMode());

        game.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
