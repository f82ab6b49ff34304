/*
 * Runs DlcManager against a local server and checks the form bodies it posts and how it reads each
 * answer. startPurchase yields a nonce and key, and completePurchase writes content bytes to a
 * stream, giving null or false for answers it rejects. The last test goes through the activity's
 * downloadPurchase to see which payloads reach the server.
 */
package com.fenvalia.engine.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvalia.engine.billing.PurchaseMetadata;
import com.fenvalia.host.GameCase;
import com.fenvalia.host.LocalServer;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DlcManagerTest extends GameCase {
    private LocalServer server;
    private DlcManager dlc;

    @Before
    public void serve() throws Exception {
        server = new LocalServer();
        dlc = new DlcManager(server.url());
    }

    @After
    public void stopServing() {
        server.close();
    }

    @Test
    public void startPurchaseReadsTheNonceAndKey() throws Exception {
        server.answer(200, "application/json", "{\"success\": true, \"nonce\": 42, \"key\": \"abc\"}");
        PurchaseMetadata metadata = dlc.startPurchase();
        assertEquals(42, metadata.getNonce());
        assertEquals("abc", metadata.getIPPKey());
        assertEquals("POST /startPurchase platform=AndroidGooglePlay", server.requests.get(0));
        assertTrue(server.lastHeaders.getFirst("User-Agent").startsWith("Android/GooglePlay: "));

        // startPurchase gives null for an unsuccessful answer, a non-JSON content type, or a
        // non-200 status even with a valid body.
        server.answer(200, "application/json", "{\"success\": false, \"message\": \"closed\"}");
        assertNull(dlc.startPurchase());
        server.answer(200, "text/html", "<html></html>");
        assertNull(dlc.startPurchase());
        server.answer(503, "application/json", "{\"success\": true, \"nonce\": 42, \"key\": \"abc\"}");
        assertNull(dlc.startPurchase());
    }

    @Test
    public void completePurchaseWritesTheContent() throws Exception {
        server.answer(200, "application/octet-stream", "content");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(dlc.completePurchase("{\"r\": 1}", "ab+/", "pack", "ipp", "agent", out));
        assertEquals("content", out.toString("UTF-8"));
        // The receipt is form-encoded and the signature has + and / replaced by - and _, so ab+/
        // becomes ab-_.
        assertEquals("POST /completePurchase platform=AndroidGooglePlayV3&receipt=%7B%22r%22%3A+1%7D&productId=pack&ippKey=ipp&sig=ab-_",
                server.requests.get(0));
        assertEquals("agent", server.lastHeaders.getFirst("User-Agent"));

        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
            gzip.write("unpacked".getBytes("UTF-8"));
        }
        // A gzip content type is inflated before writing, so the stream gets the unpacked text.
        server.answer(200, "application/x-gzip", packed.toByteArray());
        out.reset();
        assertTrue(dlc.completePurchase("r", "ab+/", "pack", "ipp", "agent", out));
        assertEquals("unpacked", out.toString("UTF-8"));

        out.reset();
        // A JSON error or a 404 returns false, and neither writes anything to the stream.
        server.answer(200, "application/json", "{\"error\": \"bad receipt\"}");
        assertFalse(dlc.completePurchase("r", "ab+/", "pack", "ipp", "agent", out));
        server.answer(404, "application/octet-stream", "content");
        assertFalse(dlc.completePurchase("r", "ab+/", "pack", "ipp", "agent", out));
        assertEquals(0, out.size());
    }

    @Test
    public void downloadPurchaseKeepsThePayloadRule() throws Exception {
        server.answer(200, "application/octet-stream", "content");
        PurchaseActivity purchases = activity;
        // Setting the field directly makes downloadPurchase use this test's manager.
        purchases.dlcManager = dlc;
        PurchaseMetadata metadata = new PurchaseMetadata();
        metadata.setIPPKey("ipp");
        // A payload of pixelforge-v3- plus the product id, or an empty one, passes and is sent;
        // any other is refused before the server is called, hence two requests.
        assertTrue(purchases.downloadPurchase(purchase("pixelforge-v3-pack"), metadata));
        assertTrue(purchases.downloadPurchase(purchase(""), metadata));
        assertFalse(purchases.downloadPurchase(purchase("pixelforge-v3-other"), metadata));
        assertEquals(2, server.requests.size());
    }

    private static Purchase purchase(String payload) throws Exception {
        return new Purchase("{\"productId\": \"pack\", \"developerPayload\": \"" + payload + "\"}", "c2ln");
    }
}
