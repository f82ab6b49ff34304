/*
 * Base activity that sets up a landscape, fullscreen GL screen and connects it to the native
 * library. onCreate inflates the layout, keeps the GL view and application context in static
 * fields, loads a product-to-filename map from a raw JSON resource, creates the purchase database
 * and picks an ad provider. The lifecycle callbacks then pass pause and resume to the view and ad
 * provider and re-apply immersive mode. They also hold a Wi-Fi multicast lock only while the
 * activity is started.
 */
package com.fenvalia.engine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.fenvalia.engine.billing.BillingConfig;
import com.fenvalia.engine.billing.FilenameJSONReader;
import com.fenvalia.engine.billing.PurchaseDatabase;
import com.fenvalia.engine.jni.CPJNIAd;
import com.fenvalia.engine.jni.CPJNILib;
import com.fenvalia.engine.jni.CPJNIProduct;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public abstract class CPActivity extends Activity {
    /**
     * Filled in onCreate from each JSON entry's productID and filename; a later entry with the
     * same productID replaces the earlier one.
     */
    public static Map<String, String> productFilenames = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Static, so it outlives any single activity instance; onCreate detaches the previous view
     * before replacing it.
     */
    public static CPView view;
    public static Context appContext;
    /**
     * Set only through setCpAppStoreAvailable and combined with network state in isStoreAvailable.
     */
    private static boolean appStoreAvailable;
    protected CPJNIAd adProvider;
    public KeyboardHandler keyListener;
    private PurchaseDatabase billingManager;
    private WifiManager.MulticastLock multicastLock;

    /**
     * Finds the generated resource class by reflection: typeName "layout" and key "main" read the
     * static int field main of <package>.R$layout. Any failure, such as a missing class or field,
     * is logged and returns 0.
     */
    public static int getResourceId(final Context context, final String typeName, final String key) {
        int returnValue = 0;
        final String packageName = context.getPackageName();
        try {
            returnValue = Class.forName(packageName + ".R$" + typeName).getDeclaredField(key).getInt(null);
        } catch (final Exception e) {
            Log.e("FenvaLia Engine", "ERROR: UNABLE TO FIND RESOURCE: R." + typeName + "$" + key);
            e.printStackTrace();
        }
        return returnValue;
    }

    @SuppressLint("MissingPermission")
    private void acquireMulticastLock() {
        // The isHeld check acquires the lock at most once, so the repeated calls from onCreate,
        // onStart and onResume need only one release. A null lock, meaning no permission or no
        // WifiManager, is skipped.
        if ((multicastLock != null) && !multicastLock.isHeld()) {
            multicastLock.acquire();
        }
    }

    private void applyImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(Color.BLACK);
            // The delayed re-apply is posted through the GL view, so before onCreate assigns view
            // only the navigation bar colour changes.
            if (view != null) {
                final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                getWindow().getDecorView().setSystemUiVisibility(flags);

                // The same flags are set again 100 ms later on the view's message queue.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getWindow().getDecorView().setSystemUiVisibility(flags);
                    }
                }, 100);
            }
        }
    }

    public static boolean isStoreAvailable() {
        if (appContext != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // True only when an active network is connected or connecting and the store flag
                // is set; a missing context or no active network gives false.
                return networkInfo.isConnectedOrConnecting() && appStoreAvailable;
            }
        }
        return false;
    }

    @SuppressLint("MissingPermission")
    private void releaseMulticastLock() {
        if ((multicastLock != null) && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    @Keep
    public static void setCpAppStoreAvailable(boolean available) {
        appStoreAvailable = available;
    }

    public int getResourceId(final String typeName, final String key) {
        return getResourceId(this, typeName, key);
    }

    public PurchaseDatabase getBillingManager() {
        // Created on the first call and then reused; onCreate calls this so the database exists
        // before onDestroy closes it.
        if (this.billingManager == null)
            this.billingManager = new PurchaseDatabase(this);
        return this.billingManager;
    }

    public CPJNIProduct getProduct(String productId) {
        // By default returns a placeholder product with id "invalid", whatever id is asked for.
        return new CPJNIProduct("invalid");
    }

    public int getStartupMode() {
        return 0;
    }

    public void onInit() {

    }

    public void onMessage(String tag, String json) {

    }

    public void onNotify(String tag) {

    }

    public boolean isProductSupported(final String id) {
        return false;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        super.onConfigurationChanged(newConfig);
        // Hides the keyboard view if the layout has one, then builds a new KeyboardHandler.
        View keyboard = findViewById(getResourceId("id", "keyboardView"));
        if (keyboard != null) {
            keyboard.setVisibility(View.GONE);
        }
        keyListener = new KeyboardHandler(this);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The orientation is requested before super.onCreate; from API 18, user landscape allows
        // either landscape side.
        final int orientation = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) ? ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        setRequestedOrientation(orientation);

        super.onCreate(savedInstanceState);
        Log.v("FenvaLia Engine", "Activity onCreate()");
        CPJNILib.getInstance().setActivity(this);

        // Kept statically so the static isStoreAvailable can reach system services.
        appContext = getApplicationContext();

        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);

        // Without the multicast permission the lock stays null, and the acquire and release
        // helpers do nothing.
        if (checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE) == PackageManager.PERMISSION_GRANTED) {
            // set up a lock for wifi multicast support
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                multicastLock = wifiManager.createMulticastLock("FenvaLia Engine");
            }
            acquireMulticastLock();
        }

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getResourceId("layout", "main"));
        // A view from an earlier activity instance is detached before the static field points at
        // the new one.
        if (view != null) {
            view.onDetachedFromWindow();
        }
        // Must follow setContentView, because glview comes from the inflated main layout;
        // applyImmersiveMode and the lifecycle methods need view to be set.
        view = findViewById(getResourceId("id", "glview"));

        applyImmersiveMode();

        CPJNILib.getInstance().setView(view);
        keyListener = new KeyboardHandler(this);
        view.setOnKeyListener(keyListener);

        //
        // See which JSON file we are using
        //
        Resources res = getResources();
        // The raw resource is a JSON array of objects with productID and filename.
        InputStream is = res.openRawResource(this.getResourceId("raw", "filenames"));
        Reader reader = new InputStreamReader(is);
        Gson gson = new Gson();
        FilenameJSONReader[] entries = gson.fromJson(reader, FilenameJSONReader[].class);
        IOUtils.closeQuietly(reader);
        for (FilenameJSONReader entry : entries) {
            if (BillingConfig.debugEnabled)
                Log.v("FenvaLia Engine", "IAP: productID: " + entry.productID + ", filename: " + entry.filename);
            productFilenames.put(entry.productID, entry.filename);
        }

        getBillingManager();

        // Use the AdMob provider when it is bundled, else the default one.
        try {
            adProvider = null;
            // The AdMob class is loaded by name, so it is optional. If it is missing or cannot be
            // instantiated, the finally block installs the default CPJNIAd.
            Class<?> cls = Class.forName("com.fenvalia.engine.jni.CPJNIAdMob");
            if (cls != null) {
                adProvider = (CPJNIAd) cls.newInstance();
            }
        } catch (ClassNotFoundException e) {

        } catch(InstantiationException e) {

        } catch(IllegalAccessException e) {

        } finally {
            if (adProvider == null) {
                adProvider = new CPJNIAd();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v("FenvaLia Engine", "Activity onDestroy");

        adProvider.onDestroy();
        this.getBillingManager().close2();
        releaseMulticastLock();
    }

    @Override
    protected void onPause() {
        super.onPause();
        view.onPause();
        adProvider.onPause();
        // The multicast lock is released on pause, stop and destroy, and acquired again on start
        // and resume.
        releaseMulticastLock();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyImmersiveMode();
        view.onResume();
        adProvider.onResume();
        acquireMulticastLock();
    }

    @Override
    protected void onStart() {
        super.onStart();
        acquireMulticastLock();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseMulticastLock();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent evt) {
        return super.onTouchEvent(evt);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyImmersiveMode();
        }
    }
}
