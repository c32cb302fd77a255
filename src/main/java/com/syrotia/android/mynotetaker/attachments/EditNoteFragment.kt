/*
 * Edits one note: onCreateView loads it through NoteManager by id and fills the title, body and
 * category spinner, and saveNote copies the inputs back and stores it. The note is saved before
 * each way out: on the Back broadcast, which is heard only between onResume and onPause, and
 * before opening the photo or recording screens, which get the note's id and attachments in their
 * arguments and go onto the back stack. Choosing the spinner's last entry opens
 * NewCategoryFragment, whose onSave and onCancel come back here. A successful result for
 * photoRequestCode is stored as a new photo and added to the note.
 */
package com.syrotia.android.mynotetaker.attachments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.syrotia.android.mynotetaker.MainActivity
import com.syrotia.android.mynotetaker.R
import com.syrotia.android.mynotetaker.entities.Note
import com.syrotia.android.mynotetaker.entities.NotePhoto
import com.syrotia.android.mynotetaker.entities.NoteRevision
import com.syrotia.android.mynotetaker.export.CategoryHelper
import com.syrotia.android.mynotetaker.export.NoteManager
import java.util.Date

/**
 * Note editor: title, body and category of the note named by the "NoteId" argument (-1 for a new
 * note), and the way into its photos and recordings. Back saves the note and shows the list.
 */
class EditNoteFragment : BaseFragment(), NewCategoryFragment.CategoryDialogListener {
    private lateinit var noteManager: NoteManager
    private lateinit var categoryHelper: CategoryHelper
    /**
     * Starts as an empty Note for the new-note case; onCreateView swaps in the stored note
     * whenever an id above 0 is known.
     */
    private var note = Note()
    private lateinit var titleInput: EditText
    private lateinit var bodyInput: EditText
    private lateinit var categorySpinner: Spinner
    /**
     * Names the spinner offers, without its trailing new-category entry, so this list's size is
     * that entry's position.
     */
    private var categoryNames = ArrayList<String>()
    /**
     * Index into categoryNames of the chosen category, kept apart from the spinner so the choice
     * can be put back when the new-category dialog is cancelled.
     */
    private var categoryPosition = 0

    private val backPressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // showNotes then pops the entry openNote added, so the list comes back as it was left.
            saveNote()
            (activity as MainActivity).showNotes()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        noteManager = NoteManager(activity)
        categoryHelper = CategoryHelper(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.edit_note, container, false)
        titleInput = view.findViewById<EditText>(R.id.editTitle)!!
        bodyInput = view.findViewById<EditText>(R.id.editBody)!!
        categorySpinner = view.findViewById<Spinner>(R.id.catSpinner)!!
        // Loaded again on coming back from the photos or recordings, which change the note.
        val noteId = if (note.id > 0) note.id else arguments!!.getLong("NoteId")
        // A new note, with NoteId -1, is not loaded and keeps the empty Note.
        if (noteId > 0) {
            note = noteManager.loadNote(noteId)
        }
        titleInput.setText(note.title)
        bodyInput.setText(note.text)
        showCategories(note.category)
        categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The last entry asks for a new category.
                if (position == categoryNames.size) {
                    val dialog = NewCategoryFragment.newInstance(categoryHelper.names)
                    dialog.setListener(this@EditNoteFragment)
                    dialog.show(parentFragmentManager, "NewCategory")
                } else {
                    categoryPosition = position
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed, so once the photo or recording screen has replaced this
        // one, Back no longer reaches this receiver.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(backPressReceiver, IntentFilter("myNoteTaker-onBackPressed"))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(backPressReceiver)
        super.onPause()
    }

    private fun showCategories(selected: String?) {
        categoryNames = categoryHelper.names
        // A note keeps a category name that is no longer listed (renamed) unless another is picked.
        if (selected != null && selected !in categoryNames) categoryNames.add(selected)
        val entries = ArrayList<String>(categoryNames)
        entries.add(getString(R.string.new_category))
        categorySpinner.adapter = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, entries)
        // indexOf gives -1 for a null category, so the first name is shown; example: names [Home,
        // Travel, Work] with selected "Trips" become [Home, Travel, Work, Trips] and position 3.
        categoryPosition = maxOf(0, categoryNames.indexOf(selected))
        categorySpinner.setSelection(categoryPosition)
    }

    override fun onSave(newCategoryName: String) {
        val category = NoteRevision()
        category.text = newCategoryName
        // The name getOrAdd returns is the one selected in the rebuilt spinner.
        showCategories(categoryHelper.getOrAdd(category).text)
    }

    override fun onCancel() {
        // Moves the spinner off the new-category entry and back to the last real choice.
        categorySpinner.setSelection(categoryPosition)
    }

    /** An empty title is saved as null, so the note is titled with the time it was saved. */
    private fun saveNote() {
        note.title = titleInput.text.toString().ifEmpty { null }
        note.text = bodyInput.text.toString()
        // getOrNull gives null when there are no names to pick from.
        note.category = categoryNames.getOrNull(categoryPosition)
        noteManager.saveNote(note)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.edit_note_actions, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The note is saved first, so a new note has the id its attachments are stored under.
        when (item.itemId) {
            R.id.action_take_photo -> {
                saveNote()
                withStoragePermission { takePhoto() }
            }
            R.id.action_photos -> {
                saveNote()
                openPhotos()
            }
            R.id.action_recordings -> {
                saveNote()
                withRecordAndStoragePermission { openRecordings() }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * Whatever permission request was granted, this leads to the recordings screen.
     */
    override fun onPermissionsGranted() {
        openRecordings()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed capture stores nothing.
        if (requestCode == photoRequestCode && resultCode == Activity.RESULT_OK) {
            val now = Date()
            val photo = NotePhoto()
            photo.noteId = note.id
            photo.filename = photoFileName
            photo.order = nextPhotoOrder()
            photo.creationDate = now
            photo.lastModDate = now
            noteManager.savePhoto(photo)
            // Added to the in-memory note as well, so later openPhotos and nextPhotoOrder calls
            // count it.
            note.addPhoto(photo)
        }
    }

    /**
     * Example: photos with orders 1, 2 and 4 give 5; a note with no photos gives 1.
     */
    private fun nextPhotoOrder(): Int = (note.photos.maxOfOrNull { it.order } ?: 0) + 1

    private fun openPhotos() {
        val args = Bundle()
        args.putParcelableArrayList("photos", note.photos)
        args.putInt("Index", if (note.photos.isEmpty()) -1 else 0)
        args.putLong("NoteId", note.id)
        args.putInt("NextOrderNum", nextPhotoOrder())
        open(EditNotePhotoFragment(), args)
    }

    private fun openRecordings() {
        val args = Bundle()
        args.putParcelableArrayList("recordings", note.recordings)
        args.putInt("Index", if (note.recordings.isEmpty()) -1 else 0)
        args.putLong("NoteId", note.id)
        open(VoiceEditorFragment(), args)
    }

    private fun open(screen: Fragment, args: Bundle) {
        screen.arguments = args
        // The back-stack entry lets MainActivity's onEditFinished and onVoiceEditDone return here
        // by popping, and onCreateView then reloads the note.
        parentFragmentManager.beginTransaction().replace(android.R.id.content, screen).addToBackStack(null).commit()
    }
}
