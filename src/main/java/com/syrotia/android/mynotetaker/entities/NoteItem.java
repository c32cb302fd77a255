/*
 * Base attachment of a note, holding its own id, its parent note's id, two dates, a sort position
 * and a NoteState. It can be sent through a Parcel or Java serialization, and it sorts by order.
 * The parcel layout is fixed: id, noteId, both dates as epoch milliseconds, order, then the
 * state's name or null. Subclasses append their own fields after this block, reading and writing
 * in the same order.
 */
package com.syrotia.android.mynotetaker.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

public class NoteItem
        implements Parcelable, Serializable, Comparable {
    
    protected long id;
    protected long noteId;
    protected Date creationDate;
    protected Date lastModDate;
    /**
     * Sort key used by compareTo; lower values sort first.
     */
    protected int order;
    protected NoteState state;
    
    // Constructors
    
    public NoteItem() { /* Placeholder */ }
    
    protected NoteItem(Parcel in) {
        id = in.readLong();
        noteId = in.readLong();
        // Dates travel as milliseconds, so both must be set before writeToParcel, which calls
        // getTime on each.
        creationDate = new Date(in.readLong());
        lastModDate = new Date(in.readLong());
        order = in.readInt();
        String stateName = in.readString();
        // A null state round-trips as null; any other name must match a NoteState constant, or
        // valueOf throws IllegalArgumentException.
        state = stateName != null ? NoteState.valueOf(stateName) : null;
    }
    
    // Setters/Getters
    
    public long getId() {
        return id;
    }
    
    public void setOrder(int order) {
        this.order = order;
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public void setState(NoteState state) {
        this.state = state;
    }
    
    public void setLastModDate(Date lastModDate) {
        this.lastModDate = lastModDate;
    }
    
    public long getNoteId() {
        return noteId;
    }
    
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
    
    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }
    
    public Date getLastModDate() {
        return lastModDate;
    }
    
    public Date getCreationDate() {
        return creationDate;
    }
    
    // Interface methods
    
    @Override
    public int compareTo(Object another) {
        NoteItem otherItem = (NoteItem)another;
        // Ascending by order: an item at 3 compared with one at 5 gives -2, so it sorts first. A
        // non-NoteItem argument throws ClassCastException.
        return order - otherItem.getOrder();
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public int getOrder() {
        return order;
    }
    
    public NoteState getState() {
        return state;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field for
        // field, or every later value is read shifted.
        dest.writeLong(id);
        dest.writeLong(noteId);
        dest.writeLong(creationDate.getTime());
        dest.writeLong(lastModDate.getTime());
        dest.writeInt(order);
        dest.writeString(state != null ? state.name() : null);
    }
    
    /**
     * Rebuilds a plain NoteItem; subclasses declare their own CREATOR so their extra fields are
     * read too.
     */
    public static final Creator<NoteItem> CREATOR = new Creator<NoteItem>() {
        @Override
        public NoteItem createFromParcel(Parcel in) {
            return new NoteItem(in);
        }
        
        @Override
        public NoteItem[] newArray(int size) {
            return new NoteItem[size];
        }
    };
    
}
