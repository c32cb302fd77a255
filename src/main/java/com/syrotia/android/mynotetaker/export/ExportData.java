/*
 * Carries the notes and categories read back from an export file, as returned by parseNotesFile.
 */
package com.syrotia.android.mynotetaker.export;

import java.util.List;

import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NoteRevision;

public class ExportData {
    public List<Note> notes;
    public List<NoteRevision> categories;
}
