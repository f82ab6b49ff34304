/*
 * Part of a small working replacement for SQLCipher, whose Android native library can't load on
 * this host. Only the members that PurchaseDatabase calls.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

/** Opens the file context.getDatabasePath(name) with a passphrase, creating or upgrading it to version. */
public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final CursorFactory factory;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.factory = factory;
        // A version below 1 is accepted here without a check, unlike SQLCipher's helper, which
        // throws IllegalArgumentException. With version 0, a new file never gets onCreate, because
        // its version already equals 0.
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.db.isOpen()) {
            return database;
        }
        File file = context.getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase opened = SQLiteDatabase.openOrCreateDatabase(file, password, factory, null);
        int current = opened.db.getVersion();
        if (current != version) {
            opened.db.beginTransaction();
            try {
                if (current == 0) {
                    onCreate(opened);
                } else {
                    onUpgrade(opened, current, version);
                }
                opened.db.setVersion(version);
                opened.db.setTransactionSuccessful();
            } finally {
                opened.db.endTransaction();
            }
        }
        database = opened;
        return opened;
    }

    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }
}
