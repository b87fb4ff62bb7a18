/*
 * Defines the SQLite database and the SITE table that store saved site connections: list name,
 * address, auth type, username and password. Building a DatabaseManager opens the database,
 * creates the table if it is missing and closes it again. Later readers and writers open their own
 * handles by DB_NAME.
 */
package com.pelvetor.sharepointconnector.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

    public static final String TABLE = "SITE";
    public static final String DB_NAME = "OAUTH";

    /**
     * The key autoincrements; readers fetch columns by position in the order declared here, from
     * _id at 0 to PASSWORD at 5.
     */
    public static final String COL_ID = "_id";
    public static final String COL_LIST = "LIST";
    public static final String COL_ADDRESS = "ADDRESS";
    public static final String COL_AUTH = "AUTH";
    public static final String COL_USERNAME = "USERNAME";
    public static final String COL_PASSWORD = "PASSWORD";

    Context context;
    SQLiteDatabase mydb;

    public DatabaseManager(Context context) {
        this.context = context;
        createTable();
    }

    private void createTable() {
        try {
            mydb = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
            mydb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + COL_LIST + " TEXT" + ", "
                    + COL_ADDRESS + " TEXT" + ", "
                    + COL_AUTH + " INTEGER" + ", "
                    + COL_USERNAME + " TEXT" + ", "
                    + COL_PASSWORD + " TEXT" + ");");
        } finally {
            // The handle is closed right after creation, so mydb is not left open for later use.
            mydb.close();
        }
    }

    /**
     * Each call opens a new handle, and the caller must close it.
     */
    public SQLiteDatabase getDatabase(Context theContext) {
        return theContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }
}
