/*
 * Audio recording attachment that adds a filename and a length to the NoteItem fields. Its parcel
 * form is the base block, then the filename, then the length, and the constructor reads them in
 * that same order.
 */
package com.syrotia.android.mynotetaker.entities;

import android.os.Parcel;

public class NoteRecording
        extends NoteItem {

    private String filename;
    private int recordingLength;

    // Constructors

    public NoteRecording() { /* Placeholder */ }

    protected NoteRecording(Parcel in) {
        // Base fields are read first; the filename and then the length follow in the order
        // writeToParcel emits them.
        super(in);
        filename = in.readString();
        recordingLength = in.readInt();
    }

    // Setters/Getters

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setRecordingLength(int recordingLength) {
        this.recordingLength = recordingLength;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFilename() {
        return filename;
    }

    public int getRecordingLength() {
        return recordingLength;
    }

    // Inherited methods

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Appends the filename, then the length, after the base fields; changing this order breaks
        // the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(filename);
        dest.writeInt(recordingLength);
    }

    /**
     * Needed so unparcelling yields a NoteRecording with its filename and length rather than a
     * bare NoteItem.
     */
    public static final Creator<NoteRecording> CREATOR = new Creator<NoteRecording>() {
        @Override
        public NoteRecording createFromParcel(Parcel in) {
            return new NoteRecording(in);
        }

        @Override
        public NoteRecording[] newArray(int size) {
            return new NoteRecording[size];
        }
    };

    @Override
    public String toString() {
        // Unlike the base fields, recordingLength is included here, after order.
        return "NoteRecording [id=" + id + ", noteId=" + noteId
                + ", noteRecordingFilename=" + filename
                + ", creationDate=" + creationDate + ", lastModDate="
                + lastModDate + ", order=" + order
                + ", recordingLength=" + recordingLength
                + ", state=" + state + "]";
    }
}
