/*
 * Calls CPJNILib's query methods inside the running game and compares each answer with what the
 * activity or a Robolectric shadow gives directly. The answers cover storage paths, the asset
 * manager, the Wi-Fi address, the safe area, web page launching, resource ids and screensaver
 * mode.
 */
package com.fenvalia.engine.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenvalia.engine.CPActivity;
import com.fenvalia.engine.CPView;
import com.fenvalia.host.GameCase;
import com.fenvalia.puzzle.R;

import java.io.File;
import java.net.InetAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

public class EngineQueriesTest extends GameCase {
    private final CPJNILib engine = CPJNILib.getInstance();

    @Test
    public void answersTheEnginesQueries() throws Exception {
        assertEquals(activity.getDir("fenvalia", Context.MODE_PRIVATE).getAbsolutePath(), CPJNILib.getDataPath());
        assertTrue(new File(CPJNILib.getDataPath()).isDirectory());
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), CPJNILib.getExternalCachePath());
        // The expansion path is the private weapdata directory, not the fenvalia directory used
        // for data.
        assertEquals(activity.getDir("weapdata", Context.MODE_PRIVATE).getAbsolutePath(), engine.getExpansionPath());
        assertEquals(activity.getPackageResourcePath(), engine.getAPKPath());
        assertSame(activity.getAssets(), CPJNILib.getAssetManager());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByAddress(new byte[]{10, 0, 0, 7}));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals(0x0700000a, engine.getIPAddress());

        // The safe area is expected to cover the whole view.
        assertEquals(new Rect(0, 0, CPActivity.view.getWidth(), CPActivity.view.getHeight()), engine.getSafeArea());

        engine.launchWebPage("https://example.org/help");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://example.org/help"), web.getData());

        assertEquals(R.layout.main, activity.getResourceId("layout", "main"));
        // An unknown resource name gives 0 and does not throw.
        assertEquals(0, activity.getResourceId("layout", "missing"));
    }

    @Test
    public void screensaverModeSetsScreenDimming() {
        engine.setScreensaverMode(false);
        // idle lets the change reach the view before the checks. Turning screensaver mode off
        // clears allowScreenDim and keeps the screen on.
        idle();
        assertFalse(CPView.allowScreenDim);
        assertTrue(CPActivity.view.getKeepScreenOn());
        engine.setScreensaverMode(true);
        idle();
        assertTrue(CPView.allowScreenDim);
        assertFalse(CPActivity.view.getKeepScreenOn());
    }
}
