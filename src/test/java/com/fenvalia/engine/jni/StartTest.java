/*
 * Checks what a fresh start leaves behind: application and activity registered with CPJNILib,
 * landscape orientation, the GL view and hidden keyboard views, the product file name map, billing
 * ready, and the order of the first engine calls.
 */
package com.fenvalia.engine.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.fenvalia.engine.CPActivity;
import com.fenvalia.host.GameCase;
import com.fenvalia.puzzle.MainApplication;
import com.fenvalia.puzzle.R;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends GameCase {
    @Test
    public void startsTheGame() {
        assertSame(MainApplication.class, CPJNILib.getApplication().getClass());
        assertSame(activity, CPJNILib.getActivity());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        assertSame(activity.findViewById(R.id.glview), CPActivity.view);
        assertSame(CPActivity.view, CPJNILib.getView());
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardWrapper).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardView).getVisibility());
        assertEquals("pack2.dat", CPActivity.productFilenames.get("com.fenvalia.puzzle.pack2"));
        assertFalse(activity.getBillingManager().isPurchased("com.fenvalia.puzzle.pack1"));
        assertTrue(CPActivity.isStoreAvailable());
        assertTrue(CPJNILib.getInstance().isBillingEnabled());
        assertEquals(6918, activity.getWindow().getDecorView().getSystemUiVisibility());

        // Ending the game makes the engine see onCreate, onResume and then onPause with false as
        // its first three calls.
        game.pause().stop().destroy();
        assertEquals(Arrays.asList("onCreate()", "onResume()", "onPause(false)"), engineCalls().subList(0, 3));
    }
}
