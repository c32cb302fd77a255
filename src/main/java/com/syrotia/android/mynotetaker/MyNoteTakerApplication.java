/*
 * Application subclass that holds one static database name and returns it through a getter that
 * logs each read.
 */
package com.syrotia.android.mynotetaker;

import android.app.Application;
import android.util.Log;

public class MyNoteTakerApplication extends Application {
    private static String databaseName;


    public static String getDatabaseName() {
        // Logs every lookup at info level before returning the value.
        Log.i("Application", "Retrieving database name of " + databaseName);
        return databaseName;
    }

}
