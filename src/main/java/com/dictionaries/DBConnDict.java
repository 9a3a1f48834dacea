/*
 * Keeps at most one open read-write connection per path. addToDict closes any earlier connection
 * for that path before opening a new one, and closeConnection removes and closes it, doing nothing
 * for an unknown path.
 */
package com.dictionaries;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

// The app's open SQLite connections, keyed by database file path
public class DBConnDict {
    private final HashMap<String, SQLiteDatabase> connections = new HashMap<>();

    public void addToDict(String path, String unused) {
        closeConnection(path);
        connections.put(path, SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE));
    }

    public SQLiteDatabase getConnection(String path) {
        return connections.get(path);
    }

    public void closeConnection(String path) {
        SQLiteDatabase db = connections.remove(path);
        if (db != null) {
            db.close();
        }
    }
}
