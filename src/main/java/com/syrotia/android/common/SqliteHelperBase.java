package com.syrotia.android.common;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's database helpers: a SQLiteOpenHelper with the default cursor factory.
 */
public abstract class SqliteHelperBase extends SQLiteOpenHelper {

    public SqliteHelperBase(Context context, String name, int version) {
        super(context, name, null, version);
    }
}
