/*
 * Stores, reads, updates and deletes saved site connections in the SITE table through static
 * methods. The constructor must run first: it records the context that every static method uses
 * and makes sure the table exists. Each method opens its own database handle and closes it in a
 * finally block, so no connection outlives a call. loadSite maps all six columns by position,
 * while loadSavedSites fills only the id, list name and address of each site.
 */
package com.pelvetor.sharepointconnector.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvetor.sharepointconnector.models.SharepointSite;

import java.util.ArrayList;
import java.util.List;

public class SharepointSiteManager {

    /**
     * Until the constructor has run this is null, and every static method would fail when it opens
     * the database.
     */
    private static Context context;

    public SharepointSiteManager(Context context) {
        SharepointSiteManager.context = context;
        // The instance is thrown away; only its table creation is needed.
        new DatabaseManager(context);
    }

    /**
     * When no row has this id, an empty SharepointSite is returned, not null.
     */
    public static SharepointSite loadSite(long id) {

        SharepointSite site = new SharepointSite();

        SQLiteDatabase mydb = context.openOrCreateDatabase(DatabaseManager.DB_NAME, Context.MODE_PRIVATE, null);
        // The id is a long, so concatenation inserts a plain number into the query.
        Cursor cursor = mydb.rawQuery("SELECT " + DatabaseManager.COL_ID + ", " + DatabaseManager.COL_LIST + ", " + DatabaseManager.COL_ADDRESS + ", " + DatabaseManager.COL_AUTH + ", " + DatabaseManager.COL_USERNAME + ", " + DatabaseManager.COL_PASSWORD + " FROM " + DatabaseManager.TABLE + " WHERE " + DatabaseManager.COL_ID +
                " = " + id, null);

        try {
            // The indices follow the column order of the SELECT above.
            if (cursor != null && cursor.moveToFirst()) {
                site.setId(cursor.getLong(0));
                site.setList(cursor.getString(1));
                site.setAddress(cursor.getString(2));
                site.setAuthentication(cursor.getInt(3));
                site.setUsername(cursor.getString(4));
                site.setPassword(cursor.getString(5));
            }
        } finally {
            mydb.close();
            cursor.close();
        }

        return site;
    }

    /**
     * The row gets a new autoincremented id; the site object's own id is neither used nor updated.
     */
    public static void insertSite(SharepointSite site) {

        SQLiteDatabase mydb = context.openOrCreateDatabase(DatabaseManager.DB_NAME, Context.MODE_PRIVATE, null);

        try {
            // Values are bound so quotes in user input cannot break the statement
            mydb.execSQL("INSERT INTO " + DatabaseManager.TABLE + "(" +
                    DatabaseManager.COL_LIST + ", " +
                    DatabaseManager.COL_ADDRESS + ", " +
                    DatabaseManager.COL_AUTH + ", " +
                    DatabaseManager.COL_USERNAME + ", " +
                    DatabaseManager.COL_PASSWORD + ") VALUES(?,?,?,?,?)",
                    new Object[]{
                            site.getList(),
                            site.getAddress(),
                            site.getAuthentication(),
                            site.getUsername(),
                            site.getPassword()});
        } finally {
            mydb.close();
        }
    }

    public static void updateSite(SharepointSite site) {
        // The assert runs only when assertions are enabled; otherwise a null id builds "WHERE _id
        // = null", which matches no row.
        assert site.getId() != null;

        SQLiteDatabase mydb = context.openOrCreateDatabase(DatabaseManager.DB_NAME, Context.MODE_PRIVATE, null);
        // The five bound values line up with the five placeholders in order.
        try {
            // Values are bound so quotes in user input cannot break the statement
            mydb.execSQL("UPDATE " + DatabaseManager.TABLE + " SET " + DatabaseManager.COL_LIST + " = ?" +
                    ", " + DatabaseManager.COL_ADDRESS + " = ?" +
                    ", " + DatabaseManager.COL_AUTH + " = ?" +
                    ", " + DatabaseManager.COL_USERNAME + " = ?" +
                    ", " + DatabaseManager.COL_PASSWORD + " = ?" +
                    " WHERE " + DatabaseManager.COL_ID + " = " + site.getId(),
                    new Object[]{
                            site.getList(),
                            site.getAddress(),
                            site.getAuthentication(),
                            site.getUsername(),
                            site.getPassword()});
        } finally {
            mydb.close();
        }
    }

    /**
     * Returns an empty list when the table has no rows; use loadSite to get the auth type and
     * credentials.
     */
    public static List<SharepointSite> loadSavedSites() {

        List<SharepointSite> sites = new ArrayList<>();

        SQLiteDatabase mydb = context.openOrCreateDatabase(DatabaseManager.DB_NAME, Context.MODE_PRIVATE, null);
        Cursor cursor = mydb.rawQuery("SELECT * FROM " + DatabaseManager.TABLE, null);

        try {
            // SELECT * relies on the table's column order, so index 0 is _id, 1 is LIST and 2 is
            // ADDRESS.
            if (cursor.moveToFirst()) {
                do {
                    SharepointSite tempSite = new SharepointSite();
                    tempSite.setId(cursor.getLong(0));
                    tempSite.setList(cursor.getString(1));
                    tempSite.setAddress(cursor.getString(2));
                    System.out.println(tempSite.getId() + " id of site from loadSavedSites");
                    sites.add(tempSite);
                } while (cursor.moveToNext());
            }
        } finally {
            mydb.close();
            cursor.close();
        }
        return sites;
    }

    public static void deleteSite(long idInDB) {
        System.out.println(idInDB + " id of site deleted from DB");

        SQLiteDatabase mydb = context.openOrCreateDatabase(DatabaseManager.DB_NAME, Context.MODE_PRIVATE, null);

        try {
            // The id is a long, so the clause is numeric; an unknown id deletes nothing.
            mydb.delete(DatabaseManager.TABLE, DatabaseManager.COL_ID + " = " + idInDB, null);
        } finally {
            mydb.close();
        }
    }
}
