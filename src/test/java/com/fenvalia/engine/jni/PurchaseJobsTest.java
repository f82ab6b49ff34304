/*
 * Drives CPJNILib's product info, purchase and restore calls on a running game, with the
 * activity's DlcManager aimed at a local HTTP server and products coming from GameHost.store. Work
 * finishes on other threads, so each step starts a call and polls with await, then reads the
 * result through CPJNILib's getters or the engine's log. The server's canned answer is swapped
 * between steps to send a flow down another branch.
 */
package com.fenvalia.engine.jni;

import static com.fenvalia.engine.billing.BillingConfig.PurchaseState.PURCHASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import com.fenvalia.engine.store.DlcManager;
import com.fenvalia.host.GameCase;
import com.fenvalia.host.GameHost;
import com.fenvalia.host.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Product info, purchase and restore, as the engine asks for them through CPJNILib. */
public class PurchaseJobsTest extends GameCase {
    private static final String PACK = "com.fenvalia.puzzle.pack1";
    private final CPJNILib engine = CPJNILib.getInstance();
    private LocalServer server;

    @Before
    public void serve() throws Exception {
        // The default answer is a successful start with a nonce and key, so purchases get past the
        // server step.
        server = new LocalServer().answer(200, "application/json", "{\"success\": true, \"nonce\": 7, \"key\": \"ipp\"}");
        // Swaps the activity's private manager after GameCase has started the game, because JUnit
        // runs the superclass @Before first; every server call in these tests then reaches this
        // server.
        ReflectionHelpers.setField(activity, "dlcManager", new DlcManager(server.url()));
    }

    @After
    public void stopServing() {
        server.close();
    }

    @Test
    public void productInfoComesFromTheStore() throws Exception {
        GameHost.store.addProduct("com.fenvalia.puzzle.plain", "Plain", "No symbol", "1.49");
        // The first lookup returns at once with a placeholder still waiting for the store, and a
        // later lookup under the same id gives the answered product.
        CPJNIProduct placeholder = engine.getProductInfo(PACK);
        assertTrue(placeholder.isWaitingForStore);
        await(() -> engine.getProductInfo(PACK).isAvailableFromStore);
        CPJNIProduct product = engine.getProductInfo(PACK);
        assertEquals("pack1.dat", product.title);
        assertEquals("Puzzle pack pack1.dat", product.description);
        assertEquals("$1.99", product.preformattedPrice);
        // Asking again for a product already answered keeps the cached object.
        engine.requestProductInfo(PACK);
        assertSame(product, engine.getProductInfo(PACK));

        engine.getProductInfo("com.fenvalia.puzzle.plain");
        await(() -> engine.getProductInfo("com.fenvalia.puzzle.plain").isAvailableFromStore);
        assertEquals("$0.99", engine.getProductInfo("com.fenvalia.puzzle.plain").preformattedPrice);

        CPJNIProduct missing = engine.getProductInfo("com.fenvalia.puzzle.missing");
        // A product the store lacks still gets a new object, with isWaitingForStore set and
        // isAvailableFromStore clear, and asking again replaces even that one.
        await(() -> engine.getProductInfo("com.fenvalia.puzzle.missing") != missing);
        CPJNIProduct answered = engine.getProductInfo("com.fenvalia.puzzle.missing");
        assertTrue(answered.isWaitingForStore);
        assertFalse(answered.isAvailableFromStore);
        engine.requestProductInfo("com.fenvalia.puzzle.missing");
        assertNotSame(answered, engine.getProductInfo("com.fenvalia.puzzle.missing"));

        game.pause().stop().destroy();
        CPJNIProduct afterDestroy = activity.getProduct("com.fenvalia.puzzle.late");
        await(() -> activity.getProduct("com.fenvalia.puzzle.late") != afterDestroy);
    }

    @Test
    public void purchaseEndsUnpaid() throws Exception {
        // Status is 1 right after the request and 3 once the request fails; this test offers no
        // buy intent, and the store refuses with response 1.
        engine.requestPurchase(PACK, "token");
        assertEquals(1, engine.checkPurchaseStatus(PACK));
        await(() -> engine.checkPurchaseStatus(PACK) == 3);
        assertEquals("POST /startPurchase platform=AndroidGooglePlay", server.requests.get(0));
        assertTrue(logged("Pixelforge Engine").contains("Error purchasing " + PACK + ": BillingResult: Unable to buy item. (response 1)"));

        server.answer(200, "application/json", "{\"success\": false, \"message\": \"closed\"}");
        engine.requestPurchase(PACK, "token");
        await(() -> engine.checkPurchaseStatus(PACK) == 3);
        assertTrue(logged("Pixelforge Engine").contains("Unable to start purchase."));

        // Once recorded as purchased the product reports 2, and a new request makes no server
        // call, so the count stays at the two earlier starts.
        activity.getBillingManager().recordPurchase("order", PACK, PURCHASED, 1, null);
        assertEquals(2, engine.checkPurchaseStatus(PACK));
        engine.requestPurchase(PACK, "token");
        assertEquals(2, server.requests.size());

        server.answer(200, "application/json", "{\"success\": true, \"nonce\": 7, \"key\": \"ipp\"}");
        engine.requestPurchase("com.fenvalia.puzzle.pack2", "token");
        // A purchase still in flight when the activity is destroyed leaves the product
        // unsupported.
        game.pause().stop().destroy();
        await(() -> !activity.isProductSupported("com.fenvalia.puzzle.pack2"));
    }

    @Test
    public void buyResultThatDoesNotVerifyIsRefused() throws Exception {
        GameHost.store.offerBuyIntent(PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        engine.requestPurchase(PACK, "token");
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\": \"" + PACK + "\", \"developerPayload\": \"pixelforge-v3-" + PACK + "\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, result);
        // No polling is needed because the result is handled inside callOnActivityResult; the one
        // server request is the start, so completion is never asked for.
        assertEquals(3, engine.checkPurchaseStatus(PACK));
        assertTrue(logged("Pixelforge Engine").contains("Error purchasing " + PACK + ": BillingResult: Signature verification failed. (response -1003)"));
        assertFalse(activity.getBillingManager().isPurchased(PACK));
        assertEquals(1, server.requests.size());
    }

    @Test
    public void restoreQueriesTheStore() throws Exception {
        GameHost.store.addOwnedPurchase("{\"productId\": \"" + PACK + "\"}", "c2lnbmF0dXJl");
        engine.restorePurchases();
        // While restoring, the restore status is 1 and the pack's purchase status stays 0.
        assertEquals(1, engine.getRestoringPurchaseStatus());
        assertEquals(0, engine.checkPurchaseStatus(PACK));
        await(() -> engine.getRestoringPurchaseStatus() == 2);
        // The owned purchase added above does not become purchased even though restore ends at 2.
        assertFalse(activity.getBillingManager().isPurchased(PACK));

        // A server error ends restore at 3, so restore contacts the server too.
        server.answer(500, "text/plain", "down");
        engine.restorePurchases();
        await(() -> engine.getRestoringPurchaseStatus() == 3);
    }
}
