/*
 * Writes notes and categories to an XML file, packs that file with the recordings folder into a
 * zip archive on external storage, and reads both back. exportNotes writes export/notes.xml and
 * then calls zipData, which builds export.zip from it. unzipData unpacks that archive under sdDir
 * so that readNotesFile can parse the notes file again. Preferences take a separate path:
 * exportPrefs writes prefs.xml and importPrefs reads it back into SharedPreferences. Each
 * operation prints its I/O errors rather than throwing them.
 */
package com.syrotia.android.mynotetaker.export;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NoteRevision;

public class ExportManager extends DateFormats implements Serializable {
    private NoteManager noteManager;
    private CategoryHelper categoryHelper;
    private static final String exportDir = NoteManager.sdDir + "/export/";
    private static final String prefsFile = exportDir + "prefs.xml";
    private static final String notesFile = exportDir + "notes.xml";
    private static final String zipFile = NoteManager.sdDir + "/export.zip";

    public ExportManager(Context context) {
        this.noteManager = new NoteManager(context);
        this.categoryHelper = new CategoryHelper(context);
    }

    /**
     * Reads the versionCode of the package that the context's class belongs to, and falls back to
     * 1 when the package manager does not know that package.
     */
    private int getAppVersion(Context context) {
        int version = 1;
        try {
            ComponentName comp = new ComponentName(context, context.getClass());
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return version;
        }
        return version;
    }

        /**
         * Copies notes.xml and then each file of the recordings folder into export.zip in
         * 2048-byte chunks, naming the recording entries recordings/ plus the file name. It
         * expects exportNotes to have written notes.xml first. Any exception is printed and stops
         * the archive at that point.
         */
        private void zipData(){
        try {
            BufferedInputStream noteXml;
            BufferedInputStream recording;
            final int BUFFER = 2048;
            byte data[] = new byte[BUFFER];
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            FileInputStream fi = new FileInputStream(notesFile);
            noteXml = new BufferedInputStream(fi, BUFFER);
            // The entry name mirrors notesFile relative to sdDir, so unzipData writes it back to
            // sdDir/export/notes.xml, the path that readNotesFile parses.
            ZipEntry entry = new ZipEntry("export/notes.xml");
            out.putNextEntry(entry);
            int count;
            while ((count = noteXml.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            noteXml.close();
            // listFiles returns null when the directory is missing; then no recording is archived.
            File[] recordings = (new File(NoteManager.recordingsDir)).listFiles();
            if (recordings == null) {
                recordings = new File[0];
            }
            for (File file : recordings) {
                fi = new FileInputStream(NoteManager.recordingsDir + "/" + file.getName());
                recording = new BufferedInputStream(fi, BUFFER);
                entry = new ZipEntry("recordings/" + file.getName());
                out.putNextEntry(entry);
                while ((count = recording.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                recording.close();
            }
            // Closing the zip stream finishes the archive by writing its central directory; an
            // archive that is not closed cannot be read back.
            out.close();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Extracts each entry of export.zip to the same relative path under sdDir and creates parent
     * folders as needed. For example, recordings/x lands in the recordings folder and
     * export/notes.xml replaces notesFile. Existing files are overwritten, and errors are printed
     * and end the extraction.
     */
    public void unzipData() {
        try {
            final int BUFFER = 2048;
            byte data[] = new byte[BUFFER];
            ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            int count;
            while ((entry = zis.getNextEntry()) != null) {
                String filename = entry.getName();
                File zipDirectory = new File(filename);
                if (zipDirectory.getParent() == null && zipDirectory.isDirectory()) {
                    break;
                }
                File outFile = new File(NoteManager.sdDir + "/" + filename);
                // Skip entries that would end up outside the data directory
                if (!outFile.getCanonicalPath().startsWith(new File(NoteManager.sdDir).getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }
                outFile.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(outFile);
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // each output file gets only its own entry's bytes.
                while ((count = zis.read(data, 0, BUFFER)) > -1) {
                    fos.write(data, 0, count);
                }
                fos.close();
                zis.closeEntry();
            }
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out the file as MyNoteTakerExport holding Version, then Notes and Categories; each
     * wrapper is written only when its list is not empty. A write error for one note or category
     * is printed and the loop goes on. The toast shows only when the whole file was written.
     */
    public void exportNotes(Context context) {
        List<Note> notes = noteManager.queryNotes(null, null, false);
        List<NoteRevision> categories = categoryHelper.getAll();
        final File xmlFile = new File(notesFile);
        final File outputDirectory = xmlFile.getParentFile();
        if (!outputDirectory.exists()) {
            outputDirectory.mkdirs();
        }
        try {
            BufferedWriter buf = new BufferedWriter(new FileWriter(xmlFile));
            buf.write("<MyNoteTakerExport>");
            int versionInfo = getAppVersion(context);
            buf.write("<Version>");
            buf.write(String.valueOf(versionInfo));
            buf.write("</Version>");
            if (!notes.isEmpty()) {
                buf.write("<Notes>");
                for (Note note : notes) {
                    try {
                        // Loaded again, so the note's attachments are written too.
                        String str = noteManager.noteToXml(noteManager.loadNote(note.getId()));
                        buf.write(str);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                buf.write("</Notes>");
            }
            if (!categories.isEmpty()) {
                buf.write("<Categories>");
                for (NoteRevision category: categories) {
                    try {
                        String str = noteManager.categoryToXml(category);
                        buf.write(str);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                buf.write("</Categories>");
            }
            buf.write("</MyNoteTakerExport>");
            buf.close();
            Toast.makeText(context, "Notes are exported", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // zipData reads the notes.xml that was just closed, so it has to run after buf.close. It
        // also runs when writing the XML failed.
        zipData();
    }

        /**
         * Creates the export folder if needed and writes the three-key XML from prefsToXml to
         * prefs.xml, the same file that importPrefs reads.
         */
        public void exportPrefs(Context context, SharedPreferences prefs) {
            final File prefsXmlFile = new File(prefsFile);
            final File outputDirectory = prefsXmlFile.getParentFile();
            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs();
            }
            String str = noteManager.prefsToXml(prefs);
            try {
                BufferedWriter buf = new BufferedWriter(new FileWriter(prefsXmlFile));
                try {
                    buf.write(str);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                buf.close();
                Toast.makeText(context, "Prefs have been exported successfully", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads prefs.xml as exportPrefs wrote it; the parser handler commits the edits to prefs.
         */
        public void importPrefs(SharedPreferences prefs) { noteManager.importPrefs(prefsFile, prefs); }

        /**
         * Parses notesFile, so exportNotes or unzipData has to have placed that file there first.
         */
        public ExportData readNotesFile() {
            return noteManager.parseNotesFile(notesFile);
        }

}
