/*
 * Keeps notes and their photo and recording attachments in step between the NoteDao database and
 * files in the photos and recordings folders on external storage. It also turns notes, categories
 * and preferences into XML and back. loadNote fills a note's attachment lists from the database,
 * and the share, play and attachment-delete methods walk those lists, so they expect a note from
 * loadNote or a note whose lists are set. Saves insert when the id is 0 and update otherwise. XML
 * reading uses SAX with a resolver that blanks external entities, and XML writing uses the UTC
 * dateFormat inherited from DateFormats.
 */
package com.syrotia.android.mynotetaker.export;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.syrotia.android.mynotetaker.database.NoteDao;
import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NoteItem;
import com.syrotia.android.mynotetaker.entities.NotePhoto;
import com.syrotia.android.mynotetaker.entities.NoteRecording;
import com.syrotia.android.mynotetaker.entities.NoteRevision;

public class NoteManager extends DateFormats implements Serializable {
    public static final String baseDir = Environment.getExternalStorageDirectory().getPath() + "/myNoteTaker";
    public static final String sdDir = Environment.getExternalStorageDirectory().getPath() + "/syrotia/myNoteTaker";
    /**
     * Photos and recordings live in folders under sdDir; the export folder and archive used by
     * ExportManager sit beside them.
     */
    public static final String recordingsDir = sdDir + "/recordings";
    public static final String photosDir = sdDir + "/photos";

    /**
     * Transient, so it is not part of the serialized form; the constructor is the only place that
     * sets it.
     */
    private transient NoteDao noteDb;

    public NoteManager(Context context) {
        noteDb = new NoteDao(context);
    }

    /**
     * The file name is resolved inside recordingsDir. The boolean result of delete is ignored, so
     * a file that is already missing raises no error.
     */
    private void deleteRecordingFile(NoteRecording recording) {
        File recordingFile = new File(recordingsDir, recording.getFilename());
        recordingFile.delete();
    }

    // Resolve every external entity to empty content so imported files cannot pull in other data
    private static void disableExternalEntities(XMLReader xmlReader) {
        xmlReader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
    }

    /**
     * Parses the export XML with a namespace-aware SAX reader, using NoteXmlParser as the content
     * handler. Parse errors, bad numbers and I/O failures are printed, and getResult is returned
     * after them as well.
     */
    public ExportData parseNotesFile(String path) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        NoteXmlParser xmlParser = new NoteXmlParser();
        SAXParser saxParser;
        XMLReader xmlReader;
        try {
            saxParser = factory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
            disableExternalEntities(xmlReader);
            xmlReader.setContentHandler(xmlParser);
            xmlReader.parse(new InputSource(new FileReader(path)));
        } catch (NumberFormatException | ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
        return xmlParser.getResult();
    }

    /**
     * Copies the children of a Preferences element into SharedPreferences through one editor,
     * opened at startDocument and committed at the closing Preferences tag. For example,
     * <Preferences><UserPreferredTheme>Light</UserPreferredTheme></Preferences> calls putString
     * with UserPreferredTheme and Light, then commit.
     */
    private class PreferencesHandler extends DefaultHandler {

        private boolean inPreferences = false;
        /**
         * Name of the element whose text is being read. It is null between elements, so whitespace
         * there is not stored.
         */
        private String currentKey;
        private SharedPreferences prefs;
        private SharedPreferences.Editor editor;

        public PreferencesHandler(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // ch is the parser's buffer, and only the length characters starting at start belong
            // to this call.
            String string = (new String(ch)).substring(start, length + start);
            if (inPreferences && currentKey != null) {
                // importDeleteFirst is the one boolean key here. Any text other than true,
                // ignoring case, stores false.
                if ("importDeleteFirst".equals(currentKey)) {
                    editor.putBoolean(currentKey, Boolean.parseBoolean(string));
                } else {
                    editor.putString(currentKey, string);
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Text outside Preferences was never stored, so committing here writes every key that
            // was read. A file with no closing Preferences tag commits nothing.
            if ("Preferences".equals(localName.trim())) {
                editor.commit();
                inPreferences = false;
            }
            // Clearing the key at every closing tag keeps the newline that follows it from
            // overwriting the value just read.
            currentKey = null;
        }

        @Override
        @SuppressLint("CommitPrefEdits")
        public void startDocument() throws SAXException {
            super.startDocument();
            // The editor has to exist before startElement and characters run, and SAX ensures this
            // by calling startDocument first.
            editor = prefs.edit();
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            //When this tag is found, set inPreferences to true
            String string = localName.trim();
            Log.i("XML", string);
            // Elements before Preferences are ignored. Each element inside it becomes the current
            // key, whatever its depth.
            if ("Preferences".equals(string)) {
                inPreferences = true;
            } else if (inPreferences) {
                currentKey = string;
            }
        }

    }

    /**
     * Writes three fixed keys with these defaults: an empty sort order, the Dark theme, and false
     * for importDeleteFirst, the one value that PreferencesHandler reads back as a boolean.
     */
    public String prefsToXml(SharedPreferences prefs) {
        String prefsXml = "<Preferences>" + "\n" +
                "<SortOrderPreferences>" + prefs.getString("SortOrderPreferences", "") + "</SortOrderPreferences>" + "\n" +
                "<UserPreferredTheme>" + prefs.getString("UserPreferredTheme", "Dark")  + "</UserPreferredTheme>" + "\n" +
                "<importDeleteFirst>" + prefs.getBoolean("importDeleteFirst", false) + "</importDeleteFirst>" + "\n" +
                "</Preferences>";
        return prefsXml;
    }

    /**
     * The name is XML escaped; dates use the UTC dateFormat.
     */
    public String categoryToXml(NoteRevision category) {
        StringBuilder xml = new StringBuilder();
        xml.append("<Category>")
                .append("\n")
                .append(" <CategoryId>").append(category.getId()).append("</CategoryId>")
                .append("\n")
                .append(" <CategoryName>").append(TextUtils.htmlEncode(category.getText())).append("</CategoryName>")
                .append("\n")
                .append(" <NoteCreationDate>").append(dateFormat.format(category.getCreationDate())).append("</NoteCreationDate>")
                .append("\n")
                .append(" <NoteLastModDate>").append(dateFormat.format(category.getLastModDate())).append("</NoteLastModDate>")
                .append("\n")
                .append("</Category>")
                .append("\n");
                return xml.toString();
    }

    /**
     * Text fields are XML escaped. NoteBody is left out when the text is null, and a null date
     * makes format throw.
     */
    public String noteToXml(Note note) {
        StringBuilder xml = new StringBuilder();
        xml.append("<Note>").append("\n");
        xml.append(" <NoteId>").append(note.getId()).append("</NoteId>").append("\n");
        xml.append(" <NoteTitle>").append(TextUtils.htmlEncode(note.getTitle())).append("</NoteTitle>").append("\n");
        if (note.getText() != null) {
            xml.append(" <NoteBody>").append(TextUtils.htmlEncode(note.getText())).append("</NoteBody>").append("\n");
        }
        xml.append(" <NoteCategory>").append(TextUtils.htmlEncode(note.getCategory())).append("</NoteCategory>").append("\n");
        xml.append(" <NotePriority>").append(note.getPriority()).append("</NotePriority>").append("\n");
        xml.append(" <NoteCreationDate>").append(dateFormat.format(note.getCreationDate())).append("</NoteCreationDate>").append("\n");
        xml.append(" <NoteLastModDate>").append(dateFormat.format(note.getLastModDate())).append("</NoteLastModDate>").append("\n");
        // A Type element opens each attachment group. A note with one recording and two photos
        // gives Type Recording, that recording's three elements, Type Photo and two PhotoFileName
        // elements, all inside NoteAttachments.
        if (note.hasAttachments()) {
            xml.append(" <NoteAttachments>");
            if(note.hasRecordings()) {
                xml.append(" <Type>").append("Recording").append("</Type>");
                for (NoteRecording recording : note.getRecordings()) {
                    // Each recording carries a file name and two dates; each photo carries only a
                    // file name.
                    xml.append(" <RecordedFileName>").append(recording.getFilename()).append("</RecordedFileName>").append("\n");
                    xml.append(" <RecordedCreationDate>").append(dateFormat.format(recording.getCreationDate())).append("</RecordedCreationDate>").append("\n");
                    xml.append(" <RecordedLastModDate>").append(dateFormat.format(recording.getLastModDate())).append("</RecordedLastModDate>").append("\n");
                }
            }
            if (note.hasPhotos()) {

                xml.append(" <Type>").append("Photo").append("</Type>");
                for (NotePhoto photo : note.getPhotos()) {
                    xml.append(" <PhotoFileName>").append(photo.getFilename()).append("</PhotoFileName>").append("\n");
                }
            }
            xml.append(" </NoteAttachments>");
        }
        xml.append("</Note>")
                .append("\n");
        return xml.toString();
    }

    public List<Note> queryNotes(String category, String searchTokens, boolean recency) {
        return noteDb.searchNotes(category, searchTokens, recency);
    }

    /**
     * Undoes lockOrientation by letting the system choose the orientation again.
     */
    public void unlockOrientation(final Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Attaches only photo and recording files that exist on disk, as the app's FileProvider URIs.
     */
    public void shareNote(Note note, final Activity activity) {
        Intent shareNote = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        shareNote.putExtra(android.content.Intent.EXTRA_SUBJECT, "My Note Taker" + " - " + note.getCategory() + " - " + note.getTitle());
        shareNote.putExtra(android.content.Intent.EXTRA_TEXT, note.getText());
        shareNote.setType("text/plain");
        ArrayList<Uri> attachments = new ArrayList<>();
        // Needs the note's photo and recording lists to be set, as loadNote sets them. Files
        // missing on disk are skipped, so the share can carry text only.
        for (NotePhoto photo : note.getPhotos()) {
            File photoFile = new File(photosDir, photo.getFilename());
            if (photoFile.exists()) {
                // The authority is the package name plus .provider. It must name a FileProvider of
                // this app whose configured paths include the file, or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", photoFile);
                attachments.add(uri);
            }
        }
        for (NoteRecording recording : note.getRecordings()) {
            File recordingFile = new File(recordingsDir, recording.getFilename());
            if (recordingFile.exists()) {
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", recordingFile);
                attachments.add(uri);
            }
        }
        shareNote.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        // Lets the receiving app read the content URIs placed in EXTRA_STREAM.
        shareNote.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result comes back to the activity's onActivityResult with request code 3.
        activity.startActivityForResult(Intent.createChooser(shareNote, "Share with"), 3);
    }

    /**
     * Starts from the beginning, because a position of 0 skips the seek.
     */
    public final void speakNote(Note note, TextToSpeech ttsSystem) {
        playNote(note, ttsSystem, 0);
    }

    /**
     * When the note has recordings its first recording is played; otherwise the title and text
     * are spoken with a one-second pause between them.
     */
    public final void playNote(Note note, TextToSpeech ttsSystem, int position) {
        if (note.hasRecordings()) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(recordingsDir + "/" + note.getRecordings().get(0).getFilename());
                mediaPlayer.prepare();
                // position is a millisecond offset into the first recording.
                if(position > 0) {
                    mediaPlayer.seekTo(position);
                }
            } catch (IllegalArgumentException |IllegalStateException | IOException e) {
                e.printStackTrace();
            }
            // Released once it has played to the end, or has failed to.
            mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            mediaPlayer.start();
        } else {
            // QUEUE_ADD appends after anything already queued, so the title, a 1000 ms silence and
            // the text play in that order.
            ttsSystem.speak(note.getTitle(), TextToSpeech.QUEUE_ADD, null);
            ttsSystem.playSilence(1000, TextToSpeech.QUEUE_ADD, null);
            ttsSystem.speak(note.getText(), TextToSpeech.QUEUE_ADD, null);
        }
    }

    /**
     * Dispatches on the concrete attachment type and removes both the file and the database row.
     * Any other NoteItem type throws.
     */
    public void deleteAttachment(NoteItem attachment) {
        if (attachment instanceof NotePhoto) {
            NotePhoto photo = (NotePhoto) attachment;
            deletePhoto(photo);
        } else if (attachment instanceof NoteRecording) {
            NoteRecording recording = (NoteRecording) attachment;
            deleteRecording(recording);
        } else {
            throw new RuntimeException("Attempting to delete an unknown attachment");
        }
    }


    /**
     * Removes the file before the row, using the photo's stored file name.
     */
    public void deletePhoto(NotePhoto photo) {
        deletePhotoFile(photo);
        noteDb.deletePhoto(photo.getId());
    }


    public void deleteRecording(NoteRecording recording) {
        deleteRecordingFile(recording);
        noteDb.deleteRecording(recording.getId());
    }

    /**
     * Loading first fills the photo and recording lists, so their files and rows are deleted along
     * with the note. The id has to name a stored note, since loadNote gives null otherwise.
     */
    public void deleteNote(long noteId) {
        Note note = loadNote(noteId);
        deleteNoteWithAttachments(note);
    }

    /**
     * Short-circuit: after the first failed delete no more files are tried. A missing directory
     * has nothing to delete.
     */
    public boolean deleteAllRecordings() {
        boolean status = true;
        File recordingsFolder = new File(recordingsDir);
        File[] files = recordingsFolder.listFiles();
        if (files == null) {
            return status;
        }
        for (File file : files) {
            status = status && file.delete();
        }
        return status;
    }

    /**
     * Parses the preferences XML at path into prefs, and the handler commits its edits at the
     * closing Preferences tag. Failures are printed rather than thrown, and keys read before a
     * failure stay uncommitted.
     */
    public void importPrefs(String path, SharedPreferences prefs) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness gives PreferencesHandler the element names in localName, which it
        // compares against; without it, localName would be empty.
        factory.setNamespaceAware(true);
        PreferencesHandler prefsHandler = new PreferencesHandler(prefs);
        SAXParser saxParser;
        XMLReader xmlReader;
        try {
            saxParser = factory.newSAXParser();
            xmlReader = saxParser.getXMLReader();
            disableExternalEntities(xmlReader);
            xmlReader.setContentHandler(prefsHandler);
            xmlReader.parse(new InputSource(new FileReader(path)));
        } catch (ParserConfigurationException | SAXException | IOException e1) {
            e1.printStackTrace();
        }

    }


    /**
     * Pins the activity to the orientation it currently shows, including the reversed variants. In
     * landscape, rotation 0 or 90 maps to landscape and 180 or 270 to reverse landscape. In
     * portrait, 90 or 180 maps to reverse portrait and 0 or 270 to portrait. Other orientations
     * leave the request unchanged, and unlockOrientation undoes the lock.
     */
    public void lockOrientation(final Activity activity) {
        //if the build version is less than 8, then we want to collapse to the older version.
        final Configuration sysConfig = activity.getResources().getConfiguration();
        switch (sysConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
            {
                final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                if(rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
            else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            break;

            case Configuration.ORIENTATION_PORTRAIT:
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    } else {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            default:
        }
    }

    /**
     * The attachment counts decide whether to query, so the lists are never null; an unknown id
     * gives a null note.
     */
    public Note loadNote(long noteId) {
        Note note = noteDb.getNote(noteId);
        if (note == null) {
            return null;
        }
        ArrayList<NotePhoto> photos;
        // Photos are queried only when the stored count is positive. Otherwise the empty list lets
        // later loops over getPhotos run without a null check.
        if (note.getPhotoCount() > 0) {
            photos = noteDb.getPhotos(noteId);
        } else {
            photos = new ArrayList<>();
        }

        note.setPhotos(photos);
        Log.d("Photos loaded", ""  + photos.size());
        ArrayList<NoteRecording> recordings;
        if (note.getRecordingCount() > 0) {
            recordings = noteDb.getRecordings(noteId);
        } else {
            recordings = new ArrayList<>();
        }
        note.setRecordings(recordings);
        Log.d("Recordings loaded", ""  + recordings.size());
        return note;
    }

    /**
     * Deletes every file in the photos folder. The short-circuit && stops it at the first failed
     * delete, and a missing folder counts as success.
     */
    public boolean deleteAllPhotos() {
        boolean status = true;
        File photosFolder = new File(photosDir);
        File[] files = photosFolder.listFiles();
        if (files == null) {
            return status;
        }
        for (File file : files) {
            status = status && file.delete();
        }
        return status;
    }

    /**
     * Attachment files and rows are removed before the note row; the note's lists must be set, as
     * loadNote sets them.
     */
    public void deleteNoteWithAttachments(Note note) {
        deleteAttachments(note);
        noteDb.deleteNote(note.getId());
    }

    /**
     * Inserts or updates the attachment's database row according to its concrete type, and other
     * NoteItem types throw. No file is written here.
     */
    public void saveAttachment(NoteItem attachment) {
        if (attachment instanceof NotePhoto) {
            NotePhoto photo = (NotePhoto) attachment;
            savePhoto(photo);
        } else if (attachment instanceof NoteRecording) {
            NoteRecording recording = (NoteRecording) attachment;
            saveRecording(recording);
        } else {
            throw new RuntimeException("Attempting to save an unknown attachment");
        }
    }


    /**
     * A null file name means there is no file to delete, and the result of delete is ignored.
     */
    public void deletePhotoFile(NotePhoto photo) {
        if (photo.getFilename() != null) {
            File photoFile = new File(photosDir, photo.getFilename());
            photoFile.delete();
        }
    }

    /**
     * An id of 0 marks a recording that is not yet stored. It is inserted and takes the new row
     * id, so a second call updates it instead of inserting it again.
     */
    public void saveRecording(NoteRecording recording) {
        if (recording.getId() == 0) {
            long recordingId = noteDb.insertRecording(recording);
            recording.setId(recordingId);
        } else {
            noteDb.updateRecording(recording);
        }
    }

    /**
     * Removes recordings first, then photos, each file before its row.
     */
    public void deleteAttachments(Note note) {
        for (NoteRecording recording: note.getRecordings()) {
            deleteRecording(recording);
        }
        for (NotePhoto photo: note.getPhotos()) {
            deletePhoto(photo);
        }
    }


    /**
     * Follows the same insert-or-update rule as saveRecording, keyed on an id of 0.
     */
    public void savePhoto(NotePhoto photo) {
        if (photo.getId() == 0) {
            long photoId = noteDb.insertPhoto(photo);
            photo.setId(photoId);
        } else {
            noteDb.updatePhoto(photo);
        }
    }

    /**
     * Deletes all note rows, then the files in the recordings folder, then the files in the photos
     * folder, each step only when the one before returned true. A false result can leave later
     * steps undone, for example files still on disk after the row delete failed.
     */
    public boolean deleteAllData() {
        boolean status = noteDb.deleteAllNotes();
        if(status) {
            status = deleteAllRecordings();
        }
        if(status) {
            status = deleteAllPhotos();
        }
        return status;
    }

    /**
     * Builds a plain-text summary of the title, the dates and the attachment file names, using
     * displayFormat, which keeps the default time zone rather than UTC. A null date shows None, a
     * date that fails to format shows Unknown, and a note with no attachments lists None.
     */
    public String noteDetails(Note note) {
        StringBuilder noteDetails = new StringBuilder();
        noteDetails.append("Title : ");
        noteDetails.append("\n");
        noteDetails.append("  ");
        noteDetails.append(note.getTitle());
        noteDetails.append("\n\n");
        String creationDate = "None";
        if (note.getCreationDate() == null) {
            creationDate = "None";
        } else {
            creationDate = "Unknown";
            try {
                creationDate = displayFormat.format(note.getCreationDate());
            } catch (RuntimeException ignored) {

            }
        }
        noteDetails.append("Created : ");
        noteDetails.append("\n");
        noteDetails.append("  ");
        noteDetails.append(creationDate);
        noteDetails.append("\n\n");
        String lastModDate = "None";
        if (note.getLastModDate() == null) {
            lastModDate = "None";
        } else {
            lastModDate = "Unknown";
            try {
                lastModDate = displayFormat.format(note.getLastModDate());
            } catch (RuntimeException ignored) {

            }
        }
        noteDetails.append("Last change : ");
        noteDetails.append("\n");
        noteDetails.append("  ");
        noteDetails.append(lastModDate);
        noteDetails.append("\n\n");
        noteDetails.append("Attachments");
        noteDetails.append("\n");
        if (note.hasAttachments()) {
            if (note.hasRecordings()) {
                noteDetails.append("  Recording: ");
                noteDetails.append("\n");
                for (NoteRecording recording: note.getRecordings()) {
                    noteDetails.append("    ");
                    noteDetails.append(recording.getFilename());
                    noteDetails.append("\n");
                }
            }
            if (note.hasPhotos()) {
                noteDetails.append("  Photo: ");
                noteDetails.append("\n");
                for (NotePhoto photo: note.getPhotos()) {
                    noteDetails.append("    ");
                    noteDetails.append(photo.getFilename());
                    noteDetails.append("\n");
                }
            }
        } else {
            noteDetails.append("  None");
            noteDetails.append("\n");
        }
        return noteDetails.toString();
    }


    /**
     * A note without a title gets the current time as its title, formatted with the UTC dateFormat
     * pattern yyyy/MM/dd HH:mm:ss.
     */
    public boolean saveNote(Note note) {
        if (note.getTitle() == null) {
            long timeInMillis = System.currentTimeMillis();
            Date date = new Date(timeInMillis);
            note.setTitle(DateFormats.dateFormat.format(date));
        }
        boolean result;
        // An id of 0 means a new note: the insert's row id is stored on the note, and a negative
        // id counts as failure. Otherwise the DAO's update result is returned.
        if (note.getId() == 0) {
            Log.d("Process Flow", "Creating a new note");
            long rowId = noteDb.insertNote(note);
            note.setId(rowId);
            result = rowId >= 0;
        } else {
            Log.d("Process Flow", "Updating note " + note.getId());
            result = noteDb.updateNote(note);
        }
        return result;
    }

    public boolean noteExists(Note note) {
        return noteDb.noteExists(note);
    }
}
