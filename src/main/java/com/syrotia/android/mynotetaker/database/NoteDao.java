/*
 * Reads and writes notes and the photos and recordings attached to them, through the shared
 * database and UTC date format of BaseDao. searchNotes and getNote build the same select, adding
 * correlated subqueries that count each note's photos and recordings, and loadNote maps those rows
 * into Note objects; getPhotos and getRecordings load attachments by note id in orderNum order.
 * Writes go through ContentValues and stamp last_mod_date with the current UTC time on update.
 * Every public query or write except deleteAllNotes first reopens the database if it has been
 * closed.
 */
package com.syrotia.android.mynotetaker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NotePhoto;
import com.syrotia.android.mynotetaker.entities.NoteRecording;
import com.syrotia.android.mynotetaker.entities.NoteState;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Note Data Access Object.
 */
public class NoteDao extends BaseDao {

    public NoteDao(Context context) {
        super(context);
    }

    /**
     * Splits the search text into terms. Quoted text stays as one term, and other text splits on
     * runs of spaces. For example, foo "bar baz" qux gives [foo, bar baz, qux].
     */
    private List<String> parseSearchTerms(String search) {
        List<String> searchTerms = new ArrayList<>();

        // Trimming first means text before a quote never starts with a space, so the splits below
        // yield no empty leading term.
        search = search.trim();
        final String QUOTE_STRING = "\"";
        // Each pass consumes one quoted term and the unquoted text before it, until no quote is
        // left; for a "b c" d the passes give a, then b c, leaving d for the split below.
        while (search.contains(QUOTE_STRING)) {
            int start = search.indexOf(QUOTE_STRING);
            int end = search.indexOf(QUOTE_STRING, start + 1);
            // When the quote is the first character, there is no text before it to split.
            if (start > 0) {
                searchTerms.addAll(Arrays.asList(search.substring(0, start).split(" +")));
            }
            if (end != -1) {
                // An empty pair of quotes adds an empty term.
                searchTerms.add(search.substring(start + 1, end));
                search = search.substring(end + 1).trim();
            }
            else {
                //no closing quote: the rest is one term
                searchTerms.add(search.substring(start + 1));
                search = "";
            }
        }

        // Blank input reaches here empty and returns an empty list.
        if (search.length() > 0) {
            searchTerms.addAll(Arrays.asList(search.split(" +")));
        }

        return searchTerms;
    }

    /**
     * Expects the row shape built by searchNotes and getNote: photo_count and recording_count
     * exist only as aliases of their subqueries, so a cursor over the plain notes table makes
     * getColumnIndexOrThrow throw IllegalArgumentException. Date parse failures are printed and
     * skipped, creation date first, so a bad creation_date also skips the last-mod date.
     */
    private void loadNote(Cursor cursor, Note note) {
        note.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        note.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("note_category")));

        note.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("noteTitle")));
        note.setText(cursor.getString(cursor.getColumnIndexOrThrow("noteText")));
        note.setPriority(cursor.getInt(cursor.getColumnIndexOrThrow("notePriority")));
        note.setPhotoCount(cursor.getInt(cursor.getColumnIndexOrThrow("photo_count")));
        note.setRecordingCount(cursor.getInt(cursor.getColumnIndexOrThrow("recording_count")));

        try {
            note.setCreationDate(dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("creation_date"))));
            note.setLastModDate(dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("last_mod_date"))));
        } catch (IllegalArgumentException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the current row of a photos cursor; as in loadNote, a bad creation_date leaves both
     * dates unset.
     */
    private void loadPhoto(Cursor cursor, NotePhoto photo) {
        photo.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        photo.setFilename(cursor.getString(cursor.getColumnIndexOrThrow("note_photo_filename")));
        photo.setNoteId(cursor.getLong(cursor.getColumnIndexOrThrow("noteId")));
        photo.setOrder(cursor.getInt(cursor.getColumnIndexOrThrow("orderNum")));

        try {
            photo.setCreationDate(dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("creation_date"))));
            photo.setLastModDate(dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("last_mod_date"))));
        } catch (IllegalArgumentException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same mapping for recordings, adding recording_length read as an int.
     */
    private void loadRecording(Cursor cursor, NoteRecording recording) {
        recording.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        recording.setFilename(cursor.getString(cursor.getColumnIndexOrThrow("note_recorded_filename")));
        recording.setNoteId(cursor.getLong(cursor.getColumnIndexOrThrow("noteId")));
        recording.setRecordingLength(cursor.getInt(cursor.getColumnIndexOrThrow("recording_length")));

        recording.setOrder(cursor.getInt(cursor.getColumnIndexOrThrow("orderNum")));

        try {
            recording.setCreationDate(dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("creation_date"))));
            recording.setLastModDate(dateFormat.parse(cursor.getString(cursor.getColumnIndexOrThrow("last_mod_date"))));
        } catch (IllegalArgumentException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null category or a null searchText drops that filter, so passing both as null returns
     * every note. An empty or blank searchText is not null: it yields no terms, the clause reduces
     * to (0 = 1), and no note is returned.
     */
    public List<Note> searchNotes(String category, String searchText, boolean descending) {

        List<Note> notes = new ArrayList<>();
        StringBuilder sqlWhere = new StringBuilder();
        if (category != null) {
            sqlWhere.append("note_category" + "=");
            // sqlEscapeString wraps the value in single quotes and doubles any quote inside, so
            // don't becomes 'don''t' in the SQL text.
            sqlWhere.append(DatabaseUtils.sqlEscapeString(category));
        }

        if (searchText != null) {
            if (sqlWhere.length() > 0) {
                sqlWhere.append(" and ");
            }
            sqlWhere.append("(");
            // A false seed lets every term append the same or-prefixed pair of tests. For category
            // Work and text foo, the clause reads note_category='Work' and (0 = 1 or
            // lower(noteText) like '%foo%' or lower(noteTitle) like '%foo%').
            sqlWhere.append("0 = 1");

            List<String> searchTerms = parseSearchTerms(searchText);
            for (String term : searchTerms) {
                // Wrapping the term in % makes it a substring match. Any % or _ typed inside a
                // term still acts as a LIKE wildcard, and an empty term becomes %%, which matches
                // any non-null text.
                term = "%" + term + "%";
                // Escaping comes before lowercasing, and the columns are lowered in SQL, so the
                // match ignores case. Locale.ROOT lowers as SQL's ASCII lower() does.
                String safeTerm = DatabaseUtils.sqlEscapeString(term).toLowerCase(Locale.ROOT);
                sqlWhere.append(" or lower(");
                sqlWhere.append("noteText");
                sqlWhere.append(") like ");
                sqlWhere.append(safeTerm);

                sqlWhere.append(" or lower(");
                sqlWhere.append("noteTitle");
                sqlWhere.append(") like ");
                sqlWhere.append(safeTerm);
            }

            sqlWhere.append(")");
        }

        Log.d("Note query", sqlWhere.toString());

        // Dates are stored as zero-padded yyyy-MM-dd HH:mm:ss text, so sorting the strings orders
        // notes by time.
        String orderBy = "creation_date" + (descending ?" desc" : " asc");

        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        // Each column is followed by a comma, which the photo_count subquery then completes.
        for (String noteColumn : NotesDatabaseHelper.notesColumns) {
            sql.append(noteColumn);
            sql.append(", ");
        }
        // Correlated subqueries count the photos and recordings rows whose noteId matches n._id,
        // under the alias names that loadNote reads; a note with none gets 0.
        sql.append(" ( select count(1) from photos p where p.noteId = n._id) ").append("photo_count").append(",");

        sql.append(" ( select count(1) from recordings r where r.noteId = n._id) ").append("recording_count");

        sql.append(" from ");
        sql.append("notes");
        sql.append(" n");

        if (sqlWhere.length() > 0) {
            sql.append(" where ");
            sql.append(sqlWhere);
        }

        sql.append(" order by ").append(orderBy);

        if (!database.isOpen()) {
            openDatabase();
        }
        // The query carries its values inline, so no bind arguments are passed.
        Cursor noteCursor = database.rawQuery(sql.toString(), null);


        if (noteCursor.moveToFirst()) {
            while (!noteCursor.isAfterLast()) {
                Note note = new Note();
                loadNote(noteCursor, note);
                notes.add(note);
                noteCursor.moveToNext();
            }
        }
        noteCursor.close();

        return notes;
    }

    /**
     * Photo and recording counts are not stored here, because each read recomputes them. Dates go
     * in only when set, and the result is the new row id, or -1 on error.
     */
    public long insertNote(Note note) {
        ContentValues values = new ContentValues();
        values.put("noteTitle", note.getTitle());
        values.put("noteText", note.getText());
        values.put("note_category", note.getCategory());
        values.put("notePriority", note.getPriority());

        if (note.getCreationDate() != null) {
            values.put("creation_date", dateFormat.format(note.getCreationDate()));
        }

        if (note.getLastModDate() != null) {
            values.put("last_mod_date", dateFormat.format(note.getLastModDate()));
        }

        if (!database.isOpen()) {
            openDatabase();
        }
        return database.insert("notes", null, values);
    }

    /**
     * noteId links the photo to its note, and orderNum sets its place in getPhotos.
     */
    public long insertPhoto(NotePhoto photo) {
        ContentValues values = new ContentValues();
        values.put("noteId", photo.getNoteId());
        values.put("note_photo_filename", photo.getFilename());
        values.put("orderNum", photo.getOrder());

        if (photo.getCreationDate() != null) {
            values.put("creation_date", dateFormat.format(photo.getCreationDate()));
        }

        if (photo.getLastModDate() != null) {
            values.put("last_mod_date", dateFormat.format(photo.getLastModDate()));
        }

        if (!database.isOpen()) {
            openDatabase();
        }
        return database.insert("photos", null, values);
    }

    /**
     * Like insertPhoto, with recording_length written as well.
     */
    public long insertRecording(NoteRecording recording) {
        ContentValues values = new ContentValues();
        values.put("noteId", recording.getNoteId());
        values.put("note_recorded_filename", recording.getFilename());
        values.put("orderNum", recording.getOrder());
        values.put("recording_length", recording.getRecordingLength());

        if (recording.getCreationDate() != null) {
            values.put("creation_date", dateFormat.format(recording.getCreationDate()));
        }

        if (recording.getLastModDate() != null) {
            values.put("last_mod_date", dateFormat.format(recording.getLastModDate()));
        }

        if (!database.isOpen()) {
            openDatabase();
        }
        return database.insert("recordings", null, values);
    }

    /**
     * Returns true when a notes row with this id was removed; the statement names only the notes
     * table.
     */
    public boolean deleteNote(long noteId) {
        if (!database.isOpen()) {
            openDatabase();
        }
        return database.delete("notes", "_id" + "=" + noteId, null) > 0;
    }

    /**
     * Deletes every notes row, and returns false when the table was already empty.
     */
    public boolean deleteAllNotes() {
        return database.delete("notes", null, null) > 0;
    }

    public boolean deletePhoto(long photoId) {
        if (!database.isOpen()) {
            openDatabase();
        }
        return database.delete("photos", "_id" + "=" + photoId, null) > 0;
    }

    /**
     * A note matches on title and category, and also on text, but only when the note has text; a
     * null text leaves text out of the test.
     */
    public boolean noteExists(Note note) {
        boolean exists = false;

        String sql = ""
                +  "select "
                + "_id"
                + " from " + "notes"
                + " where " + "noteTitle" + " = ? AND " + "note_category" + " = ?";

        String[] params = new String[8];

        params[0] = note.getTitle();
        params[1] = note.getCategory();

        int paramCount = 2;
        if (note.getText() != null) {
            sql += " and " + "noteText" + " = ?";
            params[2] = note.getText();
            paramCount = 3;
        }

        // rawQuery needs exactly one argument per ?, so the first paramCount entries are copied
        // into an array of that size; for title A, category Work and null text, that array is [A,
        // Work].
        String[] finalParams = new String[paramCount];
        //copy params
        for (int i = 0; i < params.length; i++) {
            if (i < finalParams.length) {
                finalParams[i] = params[i];
            }
        }

        if (!database.isOpen()) {
            openDatabase();
        }
        Cursor noteCursor = database.rawQuery(sql, finalParams);

        // Any matching row counts, including when several duplicates match.
        if (noteCursor.getCount() > 0)
            exists = true;

        noteCursor.close();

        return exists;

    }

    /**
     * Writes filename, orderNum and a fresh UTC last_mod_date, while noteId and creation_date keep
     * their stored values. Returns true when the id matched a row.
     */
    public boolean updatePhoto(NotePhoto photo) {
        ContentValues values = new ContentValues();
        values.put("note_photo_filename", photo.getFilename());
        values.put("orderNum", photo.getOrder());

        values.put("last_mod_date", dateFormat.format(new GregorianCalendar(TimeZone.getTimeZone("UTC")).getTime()));
        if (!database.isOpen()) {
            openDatabase();
        }
        return database.update("photos", values, "_id" + "=" + photo.getId(), null) > 0;
    }

    /**
     * Same as updatePhoto, with recording_length also written.
     */
    public boolean updateRecording(NoteRecording recording) {
        ContentValues values = new ContentValues();

        values.put("note_recorded_filename", recording.getFilename());
        values.put("recording_length", recording.getRecordingLength());
        values.put("orderNum", recording.getOrder());

        values.put("last_mod_date", dateFormat.format(new GregorianCalendar(TimeZone.getTimeZone("UTC")).getTime()));

        if (!database.isOpen()) {
            openDatabase();
        }
        return database.update("recordings", values, "_id" + "=" + recording.getId(), null) > 0;
    }

    public boolean deleteRecording(long recordingId) {
        if (!database.isOpen()) {
            openDatabase();
        }
        return database.delete("recordings", "_id" + "=" + recordingId, null) > 0;
    }

    /**
     * Writes title, text, category and a fresh UTC last_mod_date, while priority and creation_date
     * keep their stored values.
     */
    public boolean updateNote(Note note) {

        ContentValues values = new ContentValues();
        values.put("noteTitle", note.getTitle());
        values.put("noteText", note.getText());
        values.put("note_category", note.getCategory());
        values.put("last_mod_date", dateFormat.format(new GregorianCalendar(TimeZone.getTimeZone("UTC")).getTime()));
        if (!database.isOpen()) {
            openDatabase();
        }
        return database.update("notes", values, "_id" + "=" + note.getId(), null) > 0;
    }

    /**
     * Builds the same select as searchNotes, limited to one _id, so the photo and recording counts
     * come back with the note.
     */
    public Note getNote(long noteId) {
        Note note = null;


        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        for (String noteColumn : NotesDatabaseHelper.notesColumns) {
            sql.append(noteColumn);
            sql.append(", ");
        }
        sql.append(" ( select count(1) from photos p where p.noteId = n._id) ").append("photo_count").append(",");

        sql.append(" ( select count(1) from recordings r where r.noteId = n._id) ").append("recording_count");

        sql.append(" from ");
        sql.append("notes");
        sql.append(" n");
        sql.append(" where ");
        sql.append("_id");
        sql.append(" = ");
        sql.append(noteId);

        if (!database.isOpen()) {
            openDatabase();
        }
        Cursor noteCursor = database.rawQuery(sql.toString(), null);

        if (noteCursor != null) {
            // A missing id leaves the note null.
            if (noteCursor.moveToFirst()) {
                note = new Note();
                loadNote(noteCursor, note);
            }

            noteCursor.close();
        }

        return note;
    }

    /**
     * Returns the note's photos sorted by orderNum ascending, each marked NoteState.UNCHANGED as
     * it is loaded from the table; a note with no photos gives an empty list.
     */
    public ArrayList<NotePhoto> getPhotos(long noteId) {
        ArrayList<NotePhoto> photos = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        for (String photoColumn : NotesDatabaseHelper.photosColumns) {
            sql.append(photoColumn);
            sql.append(", ");
        }
        // A dummy trailing column closes the list after the last column's comma, and loadPhoto
        // never reads it.
        sql.append(" 1 na");

        sql.append(" from ");
        sql.append("photos");
        sql.append(" n");
        sql.append(" where ");
        sql.append("noteId");
        sql.append(" = ");
        sql.append(noteId);
        sql.append(" order by ").append("orderNum");

        Log.d("SQL", sql.toString());

        if (!database.isOpen()) {
            openDatabase();
        }
        Cursor photoCursor = database.rawQuery(sql.toString(), null);


        if (photoCursor.moveToFirst()) {
            while (!photoCursor.isAfterLast()) {
                NotePhoto photo = new NotePhoto();
                loadPhoto(photoCursor, photo);
                photo.setState(NoteState.UNCHANGED);
                photos.add(photo);
                photoCursor.moveToNext();
            }
        }
        photoCursor.close();

        return photos;
    }

    /**
     * Same as getPhotos, but for recordings, also sorted by orderNum.
     */
    public ArrayList<NoteRecording> getRecordings(long noteId) {
        ArrayList<NoteRecording> recordings = new ArrayList<>();

        StringBuilder sql = new StringBuilder();
        sql.append("select ");
        for (String recordingColumn : NotesDatabaseHelper.recordingsColumns) {
            sql.append(recordingColumn);
            sql.append(", ");
        }
        // Closes the column list after the trailing comma, as in getPhotos.
        sql.append(" 1 na");

        sql.append(" from ");
        sql.append("recordings");
        sql.append(" n");
        sql.append(" where ");
        sql.append("noteId");
        sql.append(" = ");
        sql.append(noteId);
        sql.append(" order by ").append("orderNum");

        Log.d("SQL", sql.toString());

        if (!database.isOpen()) {
            openDatabase();
        }
        Cursor recordingCursor = database.rawQuery(sql.toString(), null);


        if (recordingCursor.moveToFirst()) {
            while (!recordingCursor.isAfterLast()) {
                NoteRecording recording = new NoteRecording();
                loadRecording(recordingCursor, recording);
                recording.setState(NoteState.UNCHANGED);
                recordings.add(recording);
                recordingCursor.moveToNext();
            }
        }
        recordingCursor.close();

        return recordings;
    }
}
