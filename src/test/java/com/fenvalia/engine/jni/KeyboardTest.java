/*
 * Feeds hardware keys through activity.keyListener's onKey and on-screen keys through its onKey
 * and onRelease pair, then filters the engine calls down to key calls. The engine's
 * keyboard-visibility state decides which hardware keys reach the engine, and the on-screen shift
 * and layout keys change later codes.
 */
package com.fenvalia.engine.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.fenvalia.engine.CPActivity;
import com.fenvalia.engine.KeyboardHandler;
import com.fenvalia.host.GameCase;
import com.fenvalia.puzzle.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/** Hardware keys and the on-screen keyboard, as the started game hands them to the engine. */
public class KeyboardTest extends GameCase {
    private final CPJNILib engine = CPJNILib.getInstance();

    @Test
    public void hardwareKeysReachTheEngineWhileItsKeyboardIsActive() {
        assertTrue(press(KeyEvent.KEYCODE_A));
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        // While the keyboard is inactive, both presses are consumed, but only one onKeyDown(27)
        // reaches the engine, with no key-up.
        assertEquals(Arrays.asList("onKeyDown(27)"), keyCalls());

        engine.setKeyboardVisibility(true);
        ShadowLog.clear();
        assertTrue(press(KeyEvent.KEYCODE_A));
        assertTrue(press(KeyEvent.KEYCODE_DEL));
        assertTrue(press(KeyEvent.KEYCODE_SHIFT_LEFT));
        // F1 is not consumed and logs nothing; back is consumed and turns the keyboard off without
        // a key call.
        assertFalse(press(KeyEvent.KEYCODE_F1));
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertFalse(engine.isKeyboardActive());
        // While the keyboard is active, each key gives a down and an up: A as 97 (lower-case 'a'),
        // delete as 8 and left shift as 16.
        assertEquals(Arrays.asList("onKeyDown(97)", "onKeyUp(97)", "onKeyDown(8)", "onKeyUp(8)", "onKeyDown(16)",
                "onKeyUp(16)"), keyCalls());
    }

    @Test
    public void onScreenKeyboardTypesShiftsAndSwitchesLayouts() {
        KeyboardView keyboard = activity.findViewById(R.id.keyboardView);
        show(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keyboardWrapper).getVisibility());
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // Showing the keyboard must also move focus to it, and getKeyboardRect must match its
        // size.
        assertTrue(keyboard.isFocused());
        Rect rect = CPJNILib.getKeyboardRect();
        assertEquals(keyboard.getWidth(), rect.width());
        assertEquals(keyboard.getHeight(), rect.height());

        ShadowLog.clear();
        type(-1, 'a', 'b');
        type(-1, -1, 'c', 'd', -1, 'e');
        type(-10);
        // The symbols key (-10) makes the first key 49 ('1'), and the letters key (-11) makes it
        // 'q' again.
        assertEquals(49, keyboard.getKeyboard().getKeys().get(0).codes[0]);
        type(-11, '\n');
        assertEquals('q', keyboard.getKeyboard().getKeys().get(0).codes[0]);
        // shift, A, b; shift twice to lock caps, C, D, shift to unlock, e; symbols, letters, enter
        assertEquals(Arrays.asList(-1, 65, 98, -1, -1, 67, 68, -1, 101, -10, -11, 10), downCodes());
        // The enter key ('\n', 10) hides the keyboard once the looper runs, and focus returns to
        // the game's view.
        idle();
        assertFalse(engine.isKeyboardActive());
        assertEquals(View.GONE, keyboard.getVisibility());
        assertTrue(CPActivity.view.isFocused());
    }

    @Test
    public void configurationChangeKeepsTheKeyboardHiddenAndWorking() {
        KeyboardHandler before = activity.keyListener;
        game.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        // A configuration change installs a new key listener and keeps the keyboard hidden.
        assertNotSame(before, activity.keyListener);
        assertEquals(View.GONE, activity.findViewById(R.id.keyboardView).getVisibility());
        show(true);
        ShadowLog.clear();
        type('x');
        assertEquals(Arrays.asList("onKeyDown(120)", "onKeyUp(120)"), keyCalls());
    }

    private void show(boolean visible) {
        engine.setKeyboardVisibility(visible);
        idle();
    }

    /** A hardware key pressed and released on the game's view. */
    private boolean press(int keyCode) {
        View view = CPActivity.view;
        boolean down = activity.keyListener.onKey(view, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The down result is kept first so that the up is always sent; the press counts as
        // consumed only if both were.
        return activity.keyListener.onKey(view, keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode)) && down;
    }

    /** On-screen keys pressed in one burst; a second passes before the next burst. */
    private void type(int... codes) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        for (int code : codes) {
            // Each on-screen key is sent with a one-element codes array holding only itself, then
            // released.
            activity.keyListener.onKey(code, new int[]{code});
            activity.keyListener.onRelease(code);
        }
    }

    private static List<String> keyCalls() {
        List<String> calls = new ArrayList<>();
        for (String call : engineCalls()) {
            if (call.startsWith("onKey")) calls.add(call);
        }
        return calls;
    }

    private static List<Integer> downCodes() {
        List<Integer> codes = new ArrayList<>();
        for (String call : keyCalls()) {
            // substring(10) skips the ten characters of "onKeyDown(" and dropping the last
            // character removes ")", so "onKeyDown(65)" gives 65.
            if (call.startsWith("onKeyDown(")) codes.add(Integer.valueOf(call.substring(10, call.length() - 1)));
        }
        return codes;
    }
}
