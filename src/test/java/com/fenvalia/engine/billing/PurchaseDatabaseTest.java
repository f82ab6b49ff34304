/*
 * Checks PurchaseDatabase on its SQLCipher file. recordPurchase logs orders in a history and
 * returns the product's recounted quantity, and the counts survive reopening. A file keyed by
 * another passphrase is either rekeyed or discarded, and fileWithAPurchase builds such a file by
 * hand.
 */
package com.fenvalia.engine.billing;

import static com.fenvalia.engine.billing.BillingConfig.PurchaseState.PURCHASED;
import static com.fenvalia.engine.billing.BillingConfig.PurchaseState.REFUNDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenvalia.host.GameCase;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.junit.Test;

public class PurchaseDatabaseTest extends GameCase {
    private static final String PACK = "com.fenvalia.puzzle.pack1";
    private static final String OTHER = "com.fenvalia.puzzle.pack2";

    @Test
    public void recountsQuantitiesFromTheHistory() {
        PurchaseDatabase db = activity.getBillingManager();
        // recordPurchase returns the product's quantity after the new order is counted.
        assertEquals(1, db.recordPurchase("o1", OTHER, PURCHASED, 1, null));
        assertEquals(1, db.recordPurchase("o2", PACK, PURCHASED, 2, null));
        assertTrue(db.isPurchased(PACK));
        // Two refunds after one purchase give 0 both times: the count stops at zero and never
        // reaches -1.
        assertEquals(0, db.recordPurchase("o3", PACK, REFUNDED, 3, null));
        assertEquals(0, db.recordPurchase("o4", PACK, REFUNDED, 4, null));
        assertFalse(db.isPurchased(PACK));
        assertEquals(1, db.recordPurchase("o5", PACK, PURCHASED, 5, null));
        // Recording order o5 again leaves the quantity at 1, so a repeated order id is not counted
        // twice.
        assertEquals(1, db.recordPurchase("o5", PACK, PURCHASED, 5, null));
        assertTrue(db.isPurchased(PACK));
        assertTrue(db.isPurchased(OTHER));

        Cursor owned = db.queryPurchased();
        // The cursor is expected to sit after its two rows, so a reader must move it before
        // reading.
        assertTrue(owned.isAfterLast());
        assertEquals(2, owned.getCount());
        owned.close();

        // A second instance over the same file must still see both products as owned.
        PurchaseDatabase again = new PurchaseDatabase(activity);
        assertTrue(again.isPurchased(PACK));
        assertTrue(again.isPurchased(OTHER));
        again.close2();
    }

    @Test
    public void rekeysAFileMadeWithTheOldPassphrase() {
        File file = fileWithAPurchase("0");
        PurchaseDatabase db = new PurchaseDatabase(activity);
        // The file keyed with "0" still reads as owning PACK, and afterwards "0" no longer opens
        // it, so the database was rekeyed.
        assertTrue(db.isPurchased(PACK));
        db.close2();
        assertThrows(SQLiteException.class, () -> SQLiteDatabase.openOrCreateDatabase(file, "0", null, null));
    }

    @Test
    public void deletesAFileMadeWithAnyOtherPassphrase() {
        fileWithAPurchase("other");
        PurchaseDatabase db = new PurchaseDatabase(activity);
        // A file keyed with any other passphrase loses its purchase, but the database left behind
        // still records new ones.
        assertFalse(db.isPurchased(PACK));
        assertEquals(1, db.recordPurchase("o1", PACK, PURCHASED, 1, null));
        db.close2();
    }

    /** Replaces the game's database file with one keyed by the passphrase, owning PACK. */
    private File fileWithAPurchase(String passphrase) {
        // The game's own instance is closed first so its file can be deleted and replaced.
        activity.getBillingManager().close2();
        File file = activity.getDatabasePath("database");
        assertTrue(file.delete());
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, passphrase, null, null);
        db.execSQL("CREATE TABLE history (_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, developerPayload TEXT, purchaseTime INTEGER)");
        db.execSQL("CREATE TABLE purchased (_id TEXT PRIMARY KEY, quantity INTEGER)");
        ContentValues owned = new ContentValues();
        owned.put("_id", PACK);
        owned.put("quantity", 1);
        db.replace("purchased", null, owned);
        db.execSQL("PRAGMA user_version = 1");
        db.close();
        return file;
    }
}
