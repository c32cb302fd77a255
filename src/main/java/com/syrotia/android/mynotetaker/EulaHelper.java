package com.syrotia.android.mynotetaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

class EulaHelper {

    interface EulaAcceptListener {
        void onAccepted();
    }

    /**
     * Close failures are swallowed because the caller has already read the asset or is unwinding
     * from an earlier failure.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            ;
        }
    }

    /**
     * Checks to see if the EULA file has been accepted.
     * @param activity The current activity
     * @return True if accepted, false otherwise.
     */
    static boolean checkEula(final Activity activity) {
        // Acceptance is stored per install in a private "eula" preferences file under the
        // "eula.accepted" key; clearing app data shows the dialog again.
        final SharedPreferences prefs = activity.getSharedPreferences("eula", Activity.MODE_PRIVATE);
        // Returns false while the dialog is up, so callers must defer their startup work until
        // onAccepted is called, not act on this return value.
        if (!prefs.getBoolean("eula.accepted", false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.eula_title);
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is written before the listener runs, so a restart inside onAccepted
                    // will not show the dialog again.
                    acceptEula(prefs);
                    if (activity instanceof EulaAcceptListener)
                        ((EulaAcceptListener) activity).onAccepted();
                }
            });

            builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    refuseEula(activity);
                }
            });
            // Back or an outside touch counts as a refusal, because the dialog is cancelable.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    refuseEula(activity);
                }
            });
            // If the asset is missing or unreadable, the dialog still shows, with an empty
            // message.
            builder.setMessage(loadEulaText(activity));
            builder.create().show();
            return false;
        }
        return true;
    }

    /**
     * Updates the shared preferences with the acceptance flag
     * @param preferences a shared preferences instance.
     */
    private static void acceptEula(SharedPreferences preferences) {
        // apply() writes asynchronously, so a process killed right after accepting may ask again
        // on the next launch.
        preferences.edit().putBoolean("eula.accepted", true).apply();
    }

    /**
     * Finishes the activity that asked for the EULA.
     * @param activity A reference to this application's activity.
     */
    private static void refuseEula(Activity activity) {
        activity.finish();
    }

    /**
     * Loads text contents from the asset associated with the EULA.
     *
     * @param activity A reference to this application's activity.
     * @return The text of the EULA.
     */
    private static CharSequence loadEulaText(Activity activity) {
        BufferedReader in = null;
        String line;
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open("EULA")));
            final StringBuilder buffer = new StringBuilder();
            // Lines are rejoined with '\n', so the text always ends with a newline and any CR line
            // endings are dropped.
            while ((line = in.readLine()) != null) {
                buffer.append(line).append('\n');

            }
            return buffer;
        } catch (IOException ignored) {
            ;
        } finally {
            closeQuietly(in);
        }
        // Reached only after an IOException, including a failure partway through the read, in
        // which case partial text is discarded.
        return "";
    }
}
