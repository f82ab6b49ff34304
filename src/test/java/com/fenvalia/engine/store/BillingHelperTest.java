/*
 * Drives BillingHelper directly on the game activity against the store that GameHost sets up, with
 * answer holding the result the last callback received.
 */
package com.fenvalia.engine.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import com.fenvalia.host.GameCase;
import com.fenvalia.host.GameHost;

import org.junit.Test;

public class BillingHelperTest extends GameCase {
    private final BillingResult[] answer = new BillingResult[1];

    @Test
    public void takesOnlyItsOwnResultsAfterSetup() {
        BillingHelper helper = new BillingHelper(activity, "");
        // Before startSetup, queries and purchase launches throw IllegalStateException, and they
        // throw again after dispose.
        assertThrows(IllegalStateException.class, () -> helper.queryInventoryAsync((result, inventory) -> { }));
        assertThrows(IllegalStateException.class, () -> helper.launchPurchaseFlow(activity, "sku", 5, null, ""));

        helper.startSetup(result -> answer[0] = result);
        idle();
        assertTrue(answer[0].isSuccess());
        GameHost.store.offerBuyIntent(PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        answer[0] = null;
        helper.launchPurchaseFlow(activity, "sku", 5, (result, purchase) -> answer[0] = result, "");
        // A result for request code 6 instead of 5 is refused and leaves answer unset; the
        // matching cancel is taken once with response 1, and a repeat is refused.
        assertFalse(helper.handleActivityResult(6, Activity.RESULT_OK, new Intent()));
        assertNull(answer[0]);
        assertTrue(helper.handleActivityResult(5, Activity.RESULT_CANCELED, null));
        assertEquals(1, answer[0].getResponse());
        assertFalse(helper.handleActivityResult(5, Activity.RESULT_CANCELED, null));
        helper.dispose();
        assertThrows(IllegalStateException.class, () -> helper.queryInventory(false, null));
    }

    @Test
    public void setupFailsWithoutTheBillingService() {
        shadowOf(activity.getPackageManager()).removeService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"));
        // With the billing service removed, setup fails before any idle, with response 3.
        new BillingHelper(activity, "").startSetup(result -> answer[0] = result);
        assertTrue(answer[0].isFailure());
        assertEquals(3, answer[0].getResponse());
    }
}
