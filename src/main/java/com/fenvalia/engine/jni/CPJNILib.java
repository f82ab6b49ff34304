/*
 * Connects the native engine library to the Android side. A static block loads the native
 * libraries when the class is first used. A lazily created singleton holds the activity,
 * application, view and sound manager, which other classes reach through static getters. Native
 * methods pass lifecycle, input and frame events into the engine, and the Java methods answer the
 * engine's questions about paths, billing, the keyboard, the screen and the network. setActivity,
 * setView and setApplication must be called before any getter that uses those fields.
 */
package com.fenvalia.engine.jni;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.View;

import com.fenvalia.engine.CPActivity;
import com.fenvalia.engine.CPView;
import com.fenvalia.engine.EngineApplication;

import java.io.File;

public final class CPJNILib {

	private static boolean isKeyboardActive = false;
	private static CPJNILib instance;

	static {
		// The shared C++ runtime is loaded before fmod and engine, and only fmod is allowed to be
		// missing.
		System.loadLibrary("c++_shared");
		
		// FMOD is optional
		try {
			System.loadLibrary("fmod");
		} catch (UnsatisfiedLinkError e) { /* ignore */ }
		
		System.loadLibrary("engine");
	}

	private CPActivity activity;
	private EngineApplication application;
	private CPJNISound soundManager;
	private CPView view;
	
	/**
	 * Returns a purchase code for native code: 2 if owned, 1 if the product is supported, 0 if the
	 * startup mode is 1, otherwise 3. The checks run in that order, so ownership always wins.
	 */
	public int checkPurchaseStatus(String productIdentifier) {
		if (activity.getBillingManager().isPurchased(productIdentifier)) return 2;
		if (activity.isProductSupported(productIdentifier)) return 1;
		if (activity.getStartupMode() == 1) return 0;
		
		return 3;
	}
	
	// Native function
	public static native String getParseAppId();

	// Native function
	public static native String getParseAppKey();

	// Native function
	public static native String getParseUri();

	/**
	 * Creates the single instance on first use; every static accessor below goes through it.
	 */
	public static CPJNILib getInstance() {
		if (instance == null) {
			instance = new CPJNILib();
		}
		return instance;
	}

	public static native void onKeyDown(int keyCode);

	public static native void onKeyUp(int keyCode);

	public static native void onPause(boolean isTerminating);

	public static native void onOrientationChanged(boolean isLandscape);

	public static native void onResume();

	public static native int onDrawFrame();

	public static native void onCreate();

	public static native void onTouch(MotionEvent event);

	public static native void onPushRecieved(String message);

	public static native void onSurfaceCreated();

	public static native void onSurfaceChanged(int w, int h);
	
	// Native function for accelerometer data 
	public static native void setAcceleration(boolean useZ, float x, float y, float z);

	public static void setApplication(EngineApplication application) {
		CPJNILib.getInstance().application = application;
	}

	/**
	 * Ends the process from the UI thread; this needs an activity to be set.
	 */
	static void exit() {
		CPJNILib.getInstance().activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				System.exit(0);
			}
		});
	}

	static CPActivity getActivity() {
		return CPJNILib.getInstance().activity;
	}

	String getAPKPath() {
		return CPJNILib.getApplication().getPackageResourcePath();
	}

	/**
	 * Null until setActivity has been called.
	 */
	static AssetManager getAssetManager() {
		if (CPJNILib.getInstance().activity != null) {
			return CPJNILib.getInstance().activity.getAssets();
		}

		return null;
	}

	public static EngineApplication getApplication() {
		return CPJNILib.getInstance().application;
	}

	/**
	 * Null if no application is set; otherwise the private "fenvalia" directory, which getDir
	 * creates if absent.
	 */
	static String getDataPath() {
		String path = null;
		Application application = CPJNILib.getApplication();
		File filesDir = null;

		if (application != null) {
			filesDir = application.getDir("fenvalia", Context.MODE_PRIVATE);
		}

		if (filesDir != null) {
			path = filesDir.getAbsolutePath();
		}

		return path;
	}

	/**
	 * Null when no application is set or when there is no external cache directory.
	 */
	static String getExternalCachePath() {
		Application application = CPJNILib.getApplication();
		File cacheDir = null;

		if (application != null) {
			cacheDir = application.getExternalCacheDir();
		}

		if (cacheDir != null) {
			return cacheDir.getAbsolutePath();
		}

		return null;
	}

	String getExpansionPath() {
		// getDir creates the private directory if it is absent.
		return activity.getDir("weapdata", Context.MODE_PRIVATE).getAbsolutePath();
	}
	
	/**
	 * Creates the sound manager on the first call after an activity exists. Before that it returns
	 * null, and each later call tries again.
	 */
	public static CPJNISound getSoundManager() {
		if (CPJNILib.getInstance().soundManager == null && CPJNILib.getAssetManager() != null) {
			CPJNILib.getInstance().soundManager = new CPJNISound(CPJNILib.getAssetManager());
		}
		
		return CPJNILib.getInstance().soundManager;
	}

	static CPView getView() { return CPJNILib.getInstance().view; }

	/**
	 * Returns the Wi-Fi address as the int that WifiInfo gives, or 0 when there is no Wi-Fi
	 * service.
	 */
	int getIPAddress() {
		WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			return wifiInfo.getIpAddress();
		}
		
		return 0;
	}
	
	/**
	 * Shows or hides the keyboard wrapper and the keyboard view together, then moves focus to the
	 * keyboard or back to the GL view. It touches views, so it is posted to the UI thread. The
	 * views are looked up by resource name.
	 */
	private static class KeyboardVisibilityRunnable implements Runnable {
		CPActivity activity;
		int visibility;

		@Override
		public void run() {
			activity.findViewById(activity.getResourceId("id", "keyboardWrapper")).setVisibility(visibility);
			KeyboardView keyboardView = activity.findViewById(activity.getResourceId("id", "keyboardView"));
			keyboardView.setVisibility(visibility);
			if (visibility == View.VISIBLE) {
				keyboardView.requestFocus();
			} else {
				activity.findViewById(activity.getResourceId("id", "glview")).requestFocus();
			}
		}
	}
	
	/**
	 * Returns the keyboard view's drawing bounds, which are in that view's own coordinates.
	 */
	static Rect getKeyboardRect() {
		Rect keyboardRect = new Rect();
		getInstance().activity.findViewById(getInstance().activity.getResourceId("id", "keyboardView")).getDrawingRect(keyboardRect);
		return keyboardRect;
	}
	
	CPJNIProduct getProductInfo(String identifier) {
		return activity.getProduct(identifier);
	}
	
	int getRestoringPurchaseStatus() {
		return activity.getStartupMode();
	}
	
	boolean isBillingEnabled() {
		return CPActivity.isStoreAvailable();
	}
	
	public boolean isKeyboardActive() {
		return isKeyboardActive;
	}
	
	public void launchWebPage(String url) {
		
		Uri uriUrl = Uri.parse(url);
		Intent launchWeb = new Intent(Intent.ACTION_VIEW, uriUrl);
		activity.startActivity(launchWeb);
	}

	void requestProductInfo(String item) {
		activity.onNotify(item);
	}

	// Only starts a purchase if the product is not already owned.
	void requestPurchase(String product, String developerPayload) {
		if (!activity.getBillingManager().isPurchased(product)) {
			activity.onMessage(product, developerPayload);
		}
	}

	void restorePurchases() {
		activity.onInit();
	}

	public void setActivity(CPActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * isKeyboardActive records the last requested state and changes at once, so a repeated call
	 * with the same value posts nothing.
	 */
	public void setKeyboardVisibility(final boolean visible) {
		KeyboardVisibilityRunnable keyboardVisibilityRunnable = new KeyboardVisibilityRunnable();
		keyboardVisibilityRunnable.activity = activity;
	
		if (visible && !isKeyboardActive) {
			isKeyboardActive = true;
			keyboardVisibilityRunnable.visibility = View.VISIBLE;
		} else if (!visible && isKeyboardActive) {
			isKeyboardActive = false;
			keyboardVisibilityRunnable.visibility = View.GONE;
		} else {
			return;
		}
		view.post(keyboardVisibilityRunnable);
	}
	
	/**
	 * When enabled is true the screen may dim, so keep-screen-on is set to the opposite.
	 */
	void setScreensaverMode(final boolean enabled) {
		view.post(new Runnable() {

			@Override
			public void run() {
				CPView.allowScreenDim = enabled;
				view.setKeepScreenOn(!enabled);
			}

		});
	}

	public void setView(CPView view) {
		this.view = view;
	}

	/**
	 * Starts from the full view size and, from Android P on, moves the edges inward by the
	 * cutout's safe insets. Right and bottom are edges, not sizes. For example, a 1080x2280 view
	 * with an 80 px top inset gives top 80, left 0, right 1080 and bottom 2280.
	 */
	Rect getSafeArea() {
		Rect safeArea = new Rect();

		safeArea.top = 0;
		safeArea.left = 0;
		safeArea.right = view.getWidth();
		safeArea.bottom = view.getHeight();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			DisplayCutout cutout = view.getRootWindowInsets().getDisplayCutout();
			
			if (cutout != null) {
				safeArea.top = cutout.getSafeInsetTop();
				safeArea.left = cutout.getSafeInsetLeft();
				safeArea.right -= cutout.getSafeInsetRight();
				safeArea.bottom -= cutout.getSafeInsetBottom();
			}
		}
		
		return safeArea;
	}

}
