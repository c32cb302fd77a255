/*
 * Shows the app's preference screens and turns some of their items into export, import and delete
 * actions on notes, categories and preferences. Each export or import click passes through
 * runWithStoragePermission before it reaches ExportManager or NoteManager. Note import runs on a
 * background ImportThread. That thread posts progress Bundles to ImportHandler on the main thread,
 * which drives a ProgressDialog and sets needsRestart. A local back-press broadcast and a system
 * storage-mount broadcast are received while the fragment lives, and the host activity is told
 * about theme changes and leaving through ImportExportListener.
 */
package com.syrotia.android.mynotetaker.fragments

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen

import com.syrotia.android.mynotetaker.R
import com.syrotia.android.mynotetaker.export.CategoryHelper
import com.syrotia.android.mynotetaker.export.ExportManager
import com.syrotia.android.mynotetaker.export.NoteManager

import java.lang.ref.WeakReference

class NotePreferencesFragment : PreferenceFragmentCompat() {

    /**
     * Created at the end of onCreate and used by both the export actions and ImportThread for
     * unzipping and reading the backup.
     */
    private var backupManager: ExportManager? = null

    /**
     * Both screens are enabled or disabled together by updateStorageScreens, depending on whether
     * external storage is mounted.
     */
    private var importScreen: PreferenceScreen? = null
    private var exportScreen: PreferenceScreen? = null
    /**
     * Saved in onCreatePreferences so handleBackPress can return to the top screen from a nested
     * one.
     */
    private var rootScreen: PreferenceScreen? = null

    /**
     * Passed to onLeave when the user backs out of the top screen. It is set by the import-prefs
     * click and when a note import finishes.
     */
    private var needsRestart = false

    private var listener: ImportExportListener? = null

    /**
     * Registered during onCreate and unregistered in onDestroy, so it listens for the whole life
     * of the fragment.
     */
    private var storageReceiver: BroadcastReceiver? = null

    private var categoryHelper: CategoryHelper? = null
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Read from "importDeleteFirst" in onCreate and read again on every importNotes call, so the
     * latest setting is used.
     */
    private var deleteFirst = false
    /**
     * Set in importNotes before ImportThread starts, because ImportHandler dereferences it for
     * every message.
     */
    private var progressDialog: ProgressDialog? = null

    private var noteRepository: NoteManager? = null

    /**
     * Back presses reach this fragment only between onStart and onStop, through the local action
     * string the activity must broadcast.
     */
    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(backPressReceiver, IntentFilter("myNoteTaker-onBackPressed"))
    }

    override fun onStop() {
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(backPressReceiver)
        super.onStop()
    }

    override fun onDestroy() {
        // Pairs with the registration done in onCreate through registerStorageReceiver.
        activity!!.unregisterReceiver(storageReceiver)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> if (grantResults.isNotEmpty()) {
                val storageGranted = grantResults[0]
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = activity!!
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        // super.onCreate has already run onCreatePreferences, so the preference hierarchy exists
        // and these lookups can find items.
        val theme = findPreference<ListPreference>("UserPreferredTheme")
        val themeAr = arrayOf<CharSequence>("Dark", "Light")
        theme?.entries = themeAr

        // listener is assigned further down in onCreate, but the user can change the theme only
        // after onCreate returns. Returning true lets the new value be stored.
        theme?.onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, _ ->
            listener!!.onThemeChanged()
            true
        }
        val sort = findPreference<ListPreference>("SortOrderPreferences")
        if (sort != null) {
            sort.setEntryValues(R.array.orderValues)
        }
        deleteFirst = sharedPreferences!!.getBoolean("importDeleteFirst", false)
        // The cast throws if the host activity does not implement ImportExportListener.
        listener = activity as ImportExportListener?
        val exPrefs = findPreference<Preference>("exportPref")
        val imPrefs = findPreference<Preference>("importPref")
        val exNots = findPreference<Preference>("exportNotes")
        val imNots = findPreference<Preference>("importNotes")
        val imAll = findPreference<Preference>("importAll")
        val exAll = findPreference<Preference>("exportAll")
        exportScreen = findPreference("PrefExportScreen")
        importScreen = findPreference("PrefImportScreen")
        val deleteNotes = findPreference<Preference>("deleteNotes")

        // Must follow the lookups of exportScreen and importScreen, because it sets their enabled
        // state at once, and null screens would be skipped.
        registerStorageReceiver()
        exPrefs?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            runWithStoragePermission { exportPrefs() }
            true
        }
        imPrefs?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            runWithStoragePermission { importPrefs() }
            // This flag is set on every click, whether or not the permission check let importPrefs
            // run.
            needsRestart = true
            true
        }

        exNots?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            runWithStoragePermission { exportNotes() }
            true
        }
        imNots?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            runWithStoragePermission { importNotes() }
            true
        }
        exAll?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // One permission check covers both exports, with notes written before preferences.
            runWithStoragePermission {
                exportNotes()
                exportPrefs()
            }
            true
        }
        imAll?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // importPrefs finishes synchronously, and importNotes then returns while its thread
            // keeps running.
            runWithStoragePermission {
                importPrefs()
                importNotes()
            }
            true
        }
        deleteNotes?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            showDeleteConfirmation()
            true
        }
        // These helpers are created last, and the click handlers that use them can only fire after
        // onCreate.
        categoryHelper = CategoryHelper(context)
        noteRepository = NoteManager(context)
        backupManager = ExportManager(context)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        rootScreen = preferenceScreen
    }

    /**
     * Paints the fragment with the theme's window background when that attribute resolves to a
     * color.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val value = TypedValue()
        val theme = activity!!.theme
        theme.resolveAttribute(android.R.attr.windowBackground, value, true)
        // A windowBackground that resolves to a drawable rather than a color int falls back to
        // gray.
        view.setBackgroundColor(
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
                value.data
            else
                Color.GRAY)
    }

    /**
     * Created when the fragment is constructed, so it exists before onStart registers it.
     */
    private val backPressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleBackPress()
        }
    }

    /**
     * A screen whose key is not "Preferences" is swapped back to rootScreen. From "Preferences",
     * control goes to the activity with the current restart flag. For example, back inside the
     * import screen returns to the root, and a second back leaves.
     */
    fun handleBackPress() {
        val ps = preferenceScreen
        when (ps.key) {
            "Preferences" -> {
                Log.v(TAG, "Leaving preferences")
                listener!!.onLeave(needsRestart)
            }
            else -> preferenceScreen = rootScreen
        }
    }

    /**
     * The "file" data scheme is needed because media mount broadcasts carry a file URI, and a
     * filter without a scheme would not match them.
     */
    fun registerStorageReceiver() {
        storageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i("test", "Storage: " + intent.data!!)
                updateStorageScreens()
            }
        }
        val iFilter = IntentFilter()
        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED)
        iFilter.addAction(Intent.ACTION_MEDIA_REMOVED)
        iFilter.addDataScheme("file")
        activity!!.registerReceiver(storageReceiver, iFilter)
        // The receiver fires only on later changes, so the current state is applied once here.
        updateStorageScreens()
    }

    // Ensure storage permission before any import/export
    private fun runWithStoragePermission(body: () -> Unit) {
        if (activity != null) {
            val permissionCheck = ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(activity, "Please enable storage permission to import/export", Toast.LENGTH_LONG)
                        .show()
                } else {
                    ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_REQUEST_CODE)
                }
                return
            }
        }
        body()
    }

    /**
     * Handler() binds to the Looper of the thread that constructs the fragment, so messages are
     * handled there.
     */
    private val handler: Handler = ImportHandler(this)

    /**
     * Progress stages are 25 after unzipping, 31 to 51 while categories are restored, and 51 to
     * 101 while notes are restored, with dismissal at 100 or above. Checks overlap: the last
     * category message has total 51, so the notes branch overwrites its text with "Restoring 0 of
     * N notes." because notesCount is not yet in the bundle.
     */
    private class ImportHandler(fragment: NotePreferencesFragment) : Handler() {
        // Avoid leaking the fragment via anonymous Handler
        private val fragmentRef: WeakReference<NotePreferencesFragment> = WeakReference(fragment)
        override fun handleMessage(msg: Message) {
            // A collected fragment drops the message silently.
            val fragment = fragmentRef.get() ?: return

            val total = msg.data.getInt("total")
            fragment.progressDialog!!.progress = total

            if (total == 25) {
                fragment.progressDialog!!.setMessage("Examining backup XML file...")
            }
            if (total in 30..50) {
                val catsSize = msg.data.getInt("catsSize")
                val catsCount = msg.data.getInt("catsCount")
                if (catsSize == 0) {
                    fragment.progressDialog!!.setMessage("No categories were found to be imported.")
                } else {
                    fragment.progressDialog!!.setMessage("Restoring $catsCount of $catsSize categories.")
                }
            }
            if (total >= 50) {
                val notesSize = msg.data.getInt("notesSize")
                val notesCount = msg.data.getInt("notesCount")
                if (notesSize == 0) {
                    fragment.progressDialog!!.setMessage("No notes were found to be imported.")
                } else {
                    fragment.progressDialog!!.setMessage("Restoring $notesCount of $notesSize notes.")
                }
            }
            // Reached either by the no-notes message (exactly 100) or by the last note (51 + 50 =
            // 101).
            if (total >= 100) {
                val dup = msg.data.getBoolean("Duplicates")
                fragment.progressDialog!!.dismiss()
                // Duplicates stays true once any category or note was skipped, because every later
                // bundle copies it.
                if (dup) {
                    val dupCount = msg.data.getInt("dupCount")
                    val catDupCount = msg.data.getInt("catDupCount")
                    val builder = AlertDialog.Builder(fragment.activity)
                    val dialogClickListener = DialogInterface.OnClickListener { _, _ ->
                        fragment.needsRestart = true
                    }
                    builder.setMessage("Warning - " + catDupCount + " categories and " + dupCount + " notes were not imported as they appear to be duplicates of existing notes.")
                        .setCancelable(false)
                        .setPositiveButton("Ok", dialogClickListener)
                    builder.show()
                } else {
                    fragment.needsRestart = true
                }
                // Undoes the lockOrientation call made in importNotes.
                fragment.noteRepository!!.unlockOrientation(fragment.activity)
            }
        }
    }

    /**
     * Inner, so it reaches the fragment's managers. All UI changes go through messageHandler,
     * since it runs off the main thread.
     */
    private inner class ImportThread(private val messageHandler: Handler) : Thread() {

        override fun run() {
            backupManager!!.unzipData()
            var message = messageHandler.obtainMessage()
            // Each message carries a copy of one bundle, so keys put earlier, such as catsSize
            // and Duplicates, are still present in every later message, with its own step's values.
            val bundle = Bundle()
            bundle.putInt("total", 25)
            message.data = Bundle(bundle)
            messageHandler.sendMessage(message)

            val data = backupManager!!.readNotesFile()

            val notes = data.notes
            val categories = data.categories

            // A null list counts as zero items.
            val notesSize = notes?.size ?: 0
            val catsSize = categories?.size ?: 0
            bundle.putInt("notesSize", notesSize)
            bundle.putInt("catsSize", catsSize)
            var notesCount = 0
            // With no notes, categories are skipped entirely and total jumps to 100, which
            // dismisses the dialog.
            if (notesSize == 0) {
                bundle.putInt("notesCount", notesCount)
                bundle.putInt("total", 100)
                message = messageHandler.obtainMessage()
                message.data = Bundle(bundle)
                messageHandler.sendMessage(message)
            } else {
                var catsCount = 0
                var catDupCount = 0
                // A category that already exists is counted as a duplicate; otherwise it is added.
                for (cat in categories!!) {
                    catsCount++
                    val result = categoryHelper!!.exists(cat)
                    if (result) {
                        bundle.putBoolean("Duplicates", true)
                        catDupCount++
                    } else {
                        categoryHelper!!.getOrAdd(cat)
                    }

                    // catsSize is at least 1 inside the loop, so the division is defined. For
                    // example, with 3 categories the totals are 37, 44 and 51.
                    val progress = (20 * catsCount / catsSize)
                    bundle.putInt("catsCount", catsCount)
                    bundle.putInt("total", 31 + progress)
                    bundle.putInt("catDupCount", catDupCount)
                    message = messageHandler.obtainMessage()
                    message.data = Bundle(bundle)
                    messageHandler.sendMessage(message)
                }
                var dupCount = 0
                for (note in notes!!) {
                    notesCount++
                    val result = noteRepository!!.noteExists(note)
                    if (result) {
                        bundle.putBoolean("Duplicates", true)
                        dupCount++
                    } else {
                        // Inserted under a new id; its attachments follow under that id.
                        note.id = 0
                        noteRepository!!.saveNote(note)
                        // Recordings and then photos are saved, each pointed at the note's newly
                        // assigned id.
                        for (attachment in note.recordings + note.photos) {
                            attachment.noteId = note.id
                            noteRepository!!.saveAttachment(attachment)
                        }
                    }
                    // For example, with 4 notes the totals are 63, 76, 88 and 101, and the last
                    // one reaches the completion branch.
                    val progress = (50 * notesCount / notesSize)

                    bundle.putInt("notesCount", notesCount)
                    bundle.putInt("total", 51 + progress)
                    bundle.putInt("dupCount", dupCount)

                    message = messageHandler.obtainMessage()
                    message.data = Bundle(bundle)
                    messageHandler.sendMessage(message)
                }
            }
        }
}

    /**
     * Implemented by the host activity, which receives theme changes and the request to leave the
     * preferences.
     */
    interface ImportExportListener {

        fun onThemeChanged()

        fun onLeave(needsRestart: Boolean)

    }

    /**
     * Only the positive button deletes, and the Boolean that deleteAllData returns is not used
     * here.
     */
    private fun showDeleteConfirmation() {
        val builder = AlertDialog.Builder(activity)
        val dialogClickListener =
            DialogInterface.OnClickListener { _, _ -> deleteAllData() }
        builder.setMessage("Are you sure you wish to delete all notes?")
            .setPositiveButton("Yes", dialogClickListener)
            .setNegativeButton("Cancel", DismissClickListener)
        builder.show()
    }

    /**
     * A stateless singleton, so the dialog holds no reference to the fragment through it.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            // do nothing - the alertbox will close automatically
        }
    }

    private fun deleteAllData(): Boolean {
        return noteRepository!!.deleteAllData()
    }

    /**
     * Only MEDIA_MOUNTED enables the screens. Any other state, including read-only mounts,
     * disables them.
     */
    private fun updateStorageScreens() {
        val externalStorageAvailable: Boolean
        val state = Environment.getExternalStorageState()

        if (Environment.MEDIA_MOUNTED == state) {
            externalStorageAvailable = true
        } else {
            externalStorageAvailable = false
        }
        importScreen?.isEnabled = externalStorageAvailable
        exportScreen?.isEnabled = externalStorageAvailable
    }

    private fun exportNotes() {
        backupManager!!.exportNotes(activity)
    }

    private fun exportPrefs() {
        backupManager!!.exportPrefs(activity, sharedPreferences)
    }

    private fun importPrefs() {
        backupManager!!.importPrefs(sharedPreferences)
        // Shown once importPrefs returns.
        Toast.makeText(activity, "Prefs have been imported successfully", Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on the main thread. Orientation is locked until ImportHandler unlocks it at completion,
     * and the dialog is stored in progressDialog before the thread starts.
     */
    private fun importNotes() {
        noteRepository!!.lockOrientation(activity)
        val pd = ProgressDialog(activity)
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        pd.setCancelable(false)
        pd.setMessage("")
        pd.show()
        progressDialog = pd
        deleteFirst = sharedPreferences!!.getBoolean("importDeleteFirst", false)
        if (deleteFirst) {
            progressDialog!!.setMessage("Deleting all existing data.")
            // Categories are removed only when deleting the notes data reports success.
            if (noteRepository!!.deleteAllData()) {
                categoryHelper!!.removeAll()
            }

        }
        pd.setMessage("Unzipping the last backup.  This might take a few seconds.")
        // Progress from the thread comes back through the fragment's ImportHandler.
        val t = ImportThread(handler)
        t.start()
    }

    companion object {
        /**
         * The same code is matched in onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_CODE = 1
        private val TAG = "NotePreferencesFragment"
    }
}
