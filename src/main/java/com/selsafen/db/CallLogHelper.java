package com.selsafen.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite store: contacts_log (the call history), opcode (each opcode and user logged in
 * with) and phone_book (presence status of contacts).
 */
public final class CallLogHelper extends SQLiteOpenHelper {
    public SQLiteDatabase database;
    public String sql;

    public CallLogHelper(Context context) {
        super(context, "selsafen.db", null, 1);
        try {
            open();
        } catch (NullPointerException notAttached) {
            // a Service's constructor runs before it has its context; open() is called again later
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table contacts_log (_id integer primary key autoincrement, contact_id text,"
                + " type text, noOfTimes text, name text, loggedHost text, totalMin text, time integer)");
        db.execSQL("create table opcode (_id integer primary key autoincrement, opcode text,"
                + " userName text, serverSent text, time integer)");
        db.execSQL("create table phone_book (_id integer primary key autoincrement, phno text, name text,"
                + " status text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        database = getWritableDatabase();
    }

    public Cursor runQuery(String query) {
        return database.rawQuery(query, null);
    }

    public long insertRow(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return database.update(table, values, where, args);
    }

    public int deleteRecords(String table, String where) {
        return database.delete(table, where, null);
    }

    /** The number of calls of this type logged for number and host, or -1 when there is none. */
    public int getCallCount(String number, String type, String host) {
        open();
        Cursor c = database.rawQuery("select noOfTimes from contacts_log where contact_id=? and type=?"
                + " and loggedHost=?", new String[]{number, type, host == null ? "" : host});
        int count = c.moveToFirst() ? Integer.parseInt(c.getString(0)) : -1;
        c.close();
        return count;
    }

    public long insertCallLog(String number, String type, String count, String name, String host,
                              String totalMin) {
        open();
        ContentValues values = new ContentValues();
        values.put("contact_id", number);
        values.put("type", type);
        values.put("noOfTimes", count);
        values.put("name", name);
        values.put("loggedHost", host == null ? "" : host); // as getCallCount looks it up
        values.put("totalMin", totalMin);
        values.put("time", System.currentTimeMillis());
        return insertRow("contacts_log", values);
    }
}
