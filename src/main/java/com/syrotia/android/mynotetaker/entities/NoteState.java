/*
 * Lifecycle marks for a NoteItem, stored in its state field and parcelled by constant name.
 */
package com.syrotia.android.mynotetaker.entities;

public enum NoteState {
    NEW,
    UPDATED,
    UNCHANGED,
    DELETED,
    IGNORED
}
