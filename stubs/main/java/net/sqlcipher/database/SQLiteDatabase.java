/*
 * Part of a small working replacement for SQLCipher, whose Android native library can't load on
 * this host. Only the members that PurchaseDatabase calls. The SQL runs on Android's own
 * android.database.sqlite; encryption is not rebuilt, but the passphrase rule is kept: a new file
 * takes the passphrase it is opened with, and an existing file opens only with the passphrase it
 * was created or last rekeyed with. The passphrase is kept in the file's table cipher_key.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    private static final Pattern REKEY = Pattern.compile("\\s*PRAGMA\\s+rekey\\s*=\\s*'(.*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CIPHER_MIGRATE = Pattern.compile("\\s*PRAGMA\\s+cipher_migrate\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; Android's SQLite needs nothing. */
    public static void loadLibs(Context context) {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        SQLiteDatabase database;
        try {
            database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
        if (hook != null) {
            hook.preKey(database);
        }
        database.key(password);
        if (hook != null) {
            hook.postKey(database);
        }
        return database;
    }

    /** Takes the passphrase on a new file, else checks it; a wrong one closes the file. */
    private void key(String password) {
        db.execSQL("CREATE TABLE IF NOT EXISTS cipher_key (passphrase TEXT)");
        Cursor cursor = db.rawQuery("SELECT passphrase FROM cipher_key", null);
        try {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO cipher_key (passphrase) VALUES (?)", new Object[]{password});
            } else if (!cursor.getString(0).equals(password)) {
                db.close();
                throw new SQLiteException("file is not a database: wrong passphrase");
            }
        } finally {
            cursor.close();
        }
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    /** Runs the SQLCipher pragmas rekey and cipher_migrate (which has nothing to do here), else plain SQL. */
    public void rawExecSQL(String sql) {
        Matcher rekey = REKEY.matcher(sql);
        if (rekey.matches()) {
            db.execSQL("UPDATE cipher_key SET passphrase = ?", new Object[]{rekey.group(1).replace("''", "'")});
        } else if (!CIPHER_MIGRATE.matcher(sql).matches()) {
            db.execSQL(sql);
        }
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long replace(String table, String nullColumnHack, ContentValues initialValues) {
        return db.replace(table, nullColumnHack, initialValues);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void close() {
        db.close();
    }
}
