/*
 * The host's part of the game's start, done for Robolectric, this game's host here: what a device
 * and Google Play give the game. The app gets a signing certificate (Robolectric's PackageInfo has
 * none) and the permissions its manifest asks for (all granted at install on a device), the store's
 * stand-in is registered for the billing bind intent with the products of
 * res/raw/filenames.json in its catalog, the device gets an accelerometer (Robolectric's
 * SensorManager has no sensor until one is added), then MainActivity is created, started, resumed
 * and shown, and the main looper runs. The start (GameStart) and the tests use it.
 */
package com.fenvalia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.fenvalia.engine.billing.FilenameJSONReader;
import com.fenvalia.puzzle.MainActivity;
import com.fenvalia.puzzle.R;
import com.google.gson.Gson;

import java.io.InputStreamReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;

public final class GameHost {
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /** The host's signing certificate, a fixed stand-in. */
    private static final String CERTIFICATE = "30820122300d06092a864886f70d01010105000382010f00";

    /** The store the last start registered. */
    public static StoreStandIn store;

    public static ActivityController<MainActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = packages.getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature(CERTIFICATE)};
        shadowOf(app).grantPermissions(info.requestedPermissions);

        store = new StoreStandIn();
        FilenameJSONReader[] products = new Gson().fromJson(
                new InputStreamReader(app.getResources().openRawResource(R.raw.filenames)), FilenameJSONReader[].class);
        for (FilenameJSONReader product : products) {
            store.addProduct(product.productID, product.filename, "Puzzle pack " + product.filename, "$1.99");
        }
        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(BILLING_BIND));
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }
}
