/*
 * Part of a small working replacement for SQLCipher, whose Android native library can't load on
 * this host. Only the members that PurchaseDatabase calls.
 */
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
