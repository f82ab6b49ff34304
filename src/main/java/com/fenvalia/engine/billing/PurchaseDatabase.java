/*
 * Stores purchase history and per-product purchased quantities in an SQLCipher-encrypted database
 * file named "database". The constructor builds a passphrase from ANDROID_ID and a SHA-1 hash of
 * the first signing certificate. If the open fails, canOpenDatabase opens the file with a second
 * passphrase and rekeys it to the first, and the file is deleted when that fails. recordPurchase
 * writes a history row, then recounts that product's rows into the purchased table that
 * isPurchased reads. One static LOCK serializes access across all instances.
 */
package com.fenvalia.engine.billing;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fenvalia.engine.util.HexEncoder;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * An interface to the local database for purchase charges.
 */
public class PurchaseDatabase {
    /**
     * Column order matters: recordPurchase reads "state" by index 2.
     */
    private final static String[] HISTORY_COLUMNS = new String[]{
            "_id",
            "productId",
            "state", // int (maps ordinal to PurchaseState)
            "purchaseTime",
            "developerPayload"
    };
    private final static String[] PURCHASED_COLUMNS = new String[]{
            "_id",
            "quantity",
    };
    private final static String _ID_WHERE = "_id=?";
    private final static String PRODUCT_ID_WHERE = "productId=?";
    /**
     * Static, so separate instances on the same file still take turns on every database call.
     */
    private static final Object LOCK = new Object();
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    @SuppressLint("MissingPermission")
    public PurchaseDatabase(final Context context) {
        synchronized (LOCK) {
            // SQLCipher's native libraries must be loaded before any database is opened.
            SQLiteDatabase.loadLibs(context);

            dbHelper = new DatabaseHelper(context);

            // The passphrase is "1", ANDROID_ID, "-", the hex SHA-1 of the first signing
            // certificate and a fixed suffix; if the certificate lookup fails the hash is left
            // out. postKey in canOpenDatabase must build the same string.
            String id = "1" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "-";
            try {
                Signature[] certs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                if (certs.length > 0) {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    md.update(certs[0].toByteArray());
                    id = id + HexEncoder.toHex(md.digest());
                }
            } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            }
            id = id + " :) ";

            try {
                db = dbHelper.getWritableDatabase(id);
            } catch (SQLiteException e) {
                Log.e("Database", "Warning: Failed to open database.");

                // Try to recover from DB open failure
                boolean status = canOpenDatabase(context);
                boolean dbDelete = false;

                // The file is deleted only if the second passphrase also failed; if it worked, the
                // file was rekeyed to id and the retry below should open it.
                if (!status) {
                    dbDelete = context.getDatabasePath("database").delete();

                    if (!dbDelete) {
                        Log.e("Database", "Error: Unable to delete corrupt database");
                    }
                }

                try {
                    db = dbHelper.getWritableDatabase(id);
                } catch (SQLiteException sqle) {
                    // Status and dbDelete in the message show which recovery steps ran before the
                    // retry failed.
                    throw new SQLiteException("DB open failed. Status: " + status + ", " + dbDelete + ", " + sqle.getMessage());
                }
            }
        }
    }

    private void setPurchasedQuantity(final String token, final int quantity) {
        // A zero quantity removes the row, so isPurchased finds no row and reports false.
        if (quantity == 0) {
            db.delete("purchased", _ID_WHERE, new String[]{token});
        } else {
            ContentValues values = new ContentValues();
            values.put("_id", token);
            values.put("quantity", quantity);
            // replace inserts, or overwrites the row with the same _id.
            db.replace("purchased", null, values);
        }
    }

    /**
     * History is keyed by order ID, so recording the same order again overwrites its state; an
     * order stored as PURCHASED and later as REFUNDED counts only as refunded.
     */
    private void insertHistory(String token, final String productId, BillingConfig.PurchaseState state, long purchaseTime, String payload) {
        ContentValues values = new ContentValues();
        values.put("_id", token);
        values.put("productId", productId);
        values.put("state", state.ordinal());
        values.put("purchaseTime", purchaseTime);
        values.put("developerPayload", payload);
        db.replace("history", null, values);
    }

    /**
     * Records a purchase in the database.
     *
     * @param orderId           the order id
     * @param productId         the product id
     * @param purchaseState     the purchase state of the item
     * @param purchaseTime      the time of the purchase
     * @param developerPayload  the developer payload for the purchase
     * @return the new quantity of this product
     */
    public int recordPurchase(final String orderId, final String productId,
                              BillingConfig.PurchaseState purchaseState, long purchaseTime, String developerPayload) {
        int q = 0;
        synchronized (LOCK) {
            insertHistory(orderId, productId, purchaseState, purchaseTime, developerPayload);

            // The quantity is rebuilt from every history row for the product, not adjusted by one.
            Cursor cursor = db.query("history", HISTORY_COLUMNS, PRODUCT_ID_WHERE, new String[]{productId}, null, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        BillingConfig.PurchaseState state = BillingConfig.PurchaseState.fromIndex(cursor.getInt(2));
                        // CANCELED rows count for nothing; rows PURCHASED, REFUNDED, REFUNDED,
                        // PURCHASED give 1, 0, -1 clamped to 0, then 1. There is no ORDER BY, so
                        // the result depends on the order rows come back in.
                        if (state == BillingConfig.PurchaseState.PURCHASED) q++;
                        if (state == BillingConfig.PurchaseState.REFUNDED) q--;
                        // A negative count starts over from zero
                        if (q < 0) q = 0;
                    }

                    // The purchased row is keyed by product ID, not by order ID.
                    setPurchasedQuantity(productId, q);
                } finally {
                    if (cursor != null) cursor.close();
                }
            }
        }
        return q;
    }

    public void close2() {
        synchronized (LOCK) {
            // Closes the helper's open database while holding the lock.
            dbHelper.close();
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Version 1 and no cursor factory.
            super(context, "database", null, 1);
        }

        private void createTables(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE history"
                    + "("
                    + "_id TEXT PRIMARY KEY, "
                    + "state INTEGER, "
                    + "productId TEXT, "
                    + "developerPayload TEXT, "
                    + "purchaseTime INTEGER"
                    + ")");
            db.execSQL("CREATE TABLE purchased"
                    + "("
                    + "_id TEXT PRIMARY KEY, "
                    + "quantity INTEGER"
                    + ")");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any target version other than 1 drops both tables and recreates them empty, losing
            // stored purchases.
            if (newVersion != 1) {
                db.execSQL("DROP TABLE IF EXISTS history");
                db.execSQL("DROP TABLE IF EXISTS purchased");
                createTables(db);
            }
        }
    }

    @SuppressLint("MissingPermission")
    boolean canOpenDatabase(final Context context) {
        String record = "0";
        // The second passphrase is "0" plus ANDROID_ID and the device ID when READ_PHONE_STATE is
        // granted, otherwise just "0".
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            record += Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        }

        File databasePath = context.getDatabasePath("database");

        SQLiteDatabaseHook dbHook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                String id = "1" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "-";
                try {
                    Signature[] certs = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                    if (certs.length > 0) {
                        MessageDigest md = MessageDigest.getInstance("SHA-1");
                        md.update(certs[0].toByteArray());
                        id = id + HexEncoder.toHex(md.digest());
                    }
                } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
                }
                id = id + " :) ";

                // After the file opens with the second passphrase, cipher_migrate upgrades an
                // older SQLCipher file format and rekey re-encrypts it with the constructor's
                // passphrase.
                database.rawExecSQL("PRAGMA cipher_migrate;");
                database.rawExecSQL("PRAGMA rekey = '" + id + "';");
            }
        };

        try {
            // True only if the open and the hook both succeed; any SQLException gives false.
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databasePath, record, null, dbHook);

            if (db != null) {
                db.close();
                return true;
            }
        } catch (SQLException e) {
        }
        return false;
    }

    public boolean isPurchased(final String productId) {
        synchronized (LOCK) {
            // Steps through the whole purchased table and closes it before the per-product lookup.
            queryPurchased().close();
            String[] selectionArgs = new String[]{productId};
            Cursor cursor = db.query("purchased", PURCHASED_COLUMNS, _ID_WHERE, selectionArgs, null, null, null);
            int quantity = 0;

            // _id is the primary key, so at most one row is summed; no row leaves 0 and gives
            // false.
            while (cursor.moveToNext()) {
                quantity += cursor.getInt(cursor.getColumnIndex("quantity"));
            }
            cursor.close();
            return quantity > 0;
        }
    }

    /**
     * The returned cursor is already stepped past its last row, so callers must reposition it
     * before reading and must close it.
     */
    public Cursor queryPurchased() {
        synchronized (LOCK) {
            Cursor cursor = db.query("purchased", PURCHASED_COLUMNS, null, null, null, null, null);
            while (cursor.moveToNext()) ;
            return cursor;
        }
    }
}
