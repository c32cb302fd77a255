/*
 * Photo attachment that adds a filename to the NoteItem fields. When parcelled, the base fields go
 * first and the filename after them, and the constructor and writeToParcel keep that same order.
 */
package com.syrotia.android.mynotetaker.entities;

import android.os.Parcel;
import android.os.Parcelable;

public class NotePhoto
        extends NoteItem
        implements Parcelable {

    private String filename;

    // Constructors

    public NotePhoto() { /* Placeholder */ }

    protected NotePhoto(Parcel in) {
        // The base constructor consumes the shared fields first, leaving the parcel positioned at
        // the filename.
        super(in);
        filename = in.readString();
    }

    // Setters/Getters

    public void setFilename(String filename) {
        this.filename = filename;
    }

    // Override methods

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFilename() {
        return filename;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first to match the read order in the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeString(filename);
    }

    /**
     * Parcelable lookup uses the concrete class's CREATOR, so this one is needed to get a
     * NotePhoto back with its filename.
     */
    public static final Creator<NotePhoto> CREATOR = new Creator<NotePhoto>() {
        @Override
        public NotePhoto createFromParcel(Parcel in) {
            return new NotePhoto(in);
        }

        @Override
        public NotePhoto[] newArray(int size) {
            return new NotePhoto[size];
        }
    };

    @Override
    public String toString() {
        return "NotePhoto [id=" + id + ", noteId=" + noteId
                + ", notePhotoFilename=" + filename
                + ", creationDate=" + creationDate + ", lastModDate="
                + lastModDate + ", order=" + order
                + ", state=" + state + "]";
    }

}
