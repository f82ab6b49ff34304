/*
 * Part of a small working replacement for SQLCipher, whose Android native library can't load on
 * this host. Only the members that PurchaseDatabase calls.
 */
package net.sqlcipher.database;

/** Called while a database opens: preKey before its passphrase is applied, postKey after. */
public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
