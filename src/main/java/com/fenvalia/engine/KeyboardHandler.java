/*
 * Bridges the on-screen KeyboardView and hardware key events to the native engine through
 * CPJNILib. Soft-key callbacks and the view's key listener both end in sendKeyDown and sendKeyUp,
 * which forward codes only while the engine reports its keyboard as active. The handler keeps one
 * set of layout, shift and caps-lock state that both input paths share. Any focus change resets
 * that state to the unshifted letter layout.
 */
package com.fenvalia.engine;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.fenvalia.engine.jni.CPJNILib;

public class KeyboardHandler implements View.OnKeyListener, KeyboardView.OnKeyboardActionListener, View.OnFocusChangeListener {
    private final CPActivity activity;
    private final KeyboardView keyboardView;
    private boolean symbolsShown;
    /**
     * Time in uptime milliseconds of the last shift press, used to spot a second press within 500
     * ms.
     */
    private long lastShiftTime;
    /**
     * When true, shift stays on after each character instead of clearing after one.
     */
    private boolean capsLocked;

    public KeyboardHandler(CPActivity activity) {
        this.activity = activity;

        // The view and the keyboard XML are looked up by resource name, so both must exist in the
        // activity's resources or setup fails here.
        KeyboardView keyboardView = this.activity.findViewById(this.activity.getResourceId("id", "keyboardView"));
        keyboardView.setKeyboard(new Keyboard(this.activity, this.activity.getResourceId("xml", "keyboard")));
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyListener(this);
        keyboardView.setOnKeyboardActionListener(this);
        keyboardView.setOnFocusChangeListener(this);
        this.keyboardView = keyboardView;

        this.symbolsShown = false;
        this.lastShiftTime = 0;
        this.capsLocked = false;
    }

    private void loadAlphaKeyboard() {
        this.keyboardView.setKeyboard(new Keyboard(this.activity, this.activity.getResourceId("xml", "keyboard")));
        this.symbolsShown = false;
    }

    private void loadSymbolKeyboard() {
        this.keyboardView.setKeyboard(new Keyboard(this.activity, this.activity.getResourceId("xml", "keyboard_symbols")));
        this.symbolsShown = true;
        this.capsLocked = false;
    }

    private void sendKeyUp(int code) {
        CPJNILib engine = CPJNILib.getInstance();

        // Key-ups are dropped while the engine keyboard is inactive, matching how sendKeyDown
        // drops most key-downs.
        if (engine.isKeyboardActive()) {
            CPJNILib.onKeyUp(code);
        }
    }

    private void sendKeyDown(int code, long eventTime) {
        CPJNILib engine = CPJNILib.getInstance();

        // 27 is the escape character
        if (code == 27) {
            if (engine.isKeyboardActive()) {
                engine.setKeyboardVisibility(false);
                return;
            }
        } else if (!CPJNILib.getInstance().isKeyboardActive()) {
            return;
        } else if (code == '\n') {
            // Enter hides the keyboard but is still forwarded to the engine below.
            CPJNILib.getInstance().setKeyboardVisibility(false);
        } else if (code == -10) {
            // The layout-switch codes -10 and -11 change the layout here and are then forwarded
            // like any other code.
            loadSymbolKeyboard();
        } else if (code == -11) {
            loadAlphaKeyboard();
        } else if (code == Keyboard.KEYCODE_SHIFT) {
            if (this.capsLocked) {
                this.capsLocked = false;
                this.keyboardView.setShifted(false);
            } else {
                // Two presses 300 ms apart (1000 then 1300) give 300 < 500 and lock caps; a slower
                // second press just toggles shift, and any press while locked unlocks.
                if (eventTime - this.lastShiftTime < 500) {
                    this.capsLocked = true;
                    this.keyboardView.setShifted(true);
                } else {
                    this.keyboardView.setShifted(!this.keyboardView.isShifted());
                }
            }

            // Updated on every shift press, including the one that unlocks caps.
            this.lastShiftTime = eventTime;
        } else if (this.keyboardView.isShifted()) {
            // One-shot shift: only the first character after a shift is uppercased unless caps is
            // locked.
            if (!this.capsLocked) {
                this.keyboardView.setShifted(false);
            }

            code = Character.toUpperCase(code);
        }

        CPJNILib.onKeyDown(code);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs whether focus is gained or lost.
        if (this.symbolsShown) {
            loadAlphaKeyboard();
        }

        this.capsLocked = false;
        this.keyboardView.setShifted(false);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Non-printing keys give values below 32, so the final branch returns false to let the
        // system handle them.
        int c = event.getUnicodeChar();

        // Delete, back and shift have no printable character, so they are mapped to 8, 27 and 16;
        // 27 then follows the escape path in sendKeyDown.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            c = 8;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            c = 27;
        } else if (keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT) {
            c = 16;
        } else if (c < 32) {
            return false;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            sendKeyDown(c, event.getEventTime());
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            sendKeyUp(c);
        }

        return true;
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Soft keys carry no event time, so uptimeMillis is used; it is the same clock as
        // KeyEvent.getEventTime, so the double-tap check works across both sources.
        sendKeyDown(primaryCode, SystemClock.uptimeMillis());
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
        // onPress does nothing, so each soft key gets its down from onKey and its up here.
        sendKeyUp(primaryCode);
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeUp() {
    }
}
