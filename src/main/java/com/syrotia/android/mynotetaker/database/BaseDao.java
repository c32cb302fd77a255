/*
 * Supplies the DAO subclasses with a writable SQLiteDatabase taken from
 * NotesDatabaseHelper.getInstance, and with one static yyyy-MM-dd HH:mm:ss format, set to UTC,
 * that they use to write and parse every stored date.
 */
package com.syrotia.android.mynotetaker.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base for Data Access Objects.
 */
public class BaseDao {

    private Context context;

    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    protected SQLiteDatabase database;

    public void openDatabase() {

        if (dbHelper == null) {
            dbHelper = NotesDatabaseHelper.getInstance(context);
        }
        database = dbHelper.getWritableDatabase();
    }

    private NotesDatabaseHelper dbHelper;

    public BaseDao(Context context) {

        this.context = context;

        // The format is static, so each new DAO resets the one shared instance to UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        dbHelper = NotesDatabaseHelper.getInstance(context);
        openDatabase();
    }
}
