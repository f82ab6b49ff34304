/*
 * Part of a small working replacement for SQLCipher, whose Android native library can't load on
 * this host. Only the members that PurchaseDatabase calls; the SQL runs on Android's own SQLite.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }
}
