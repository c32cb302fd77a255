/*
 * Serializable record of an id, a text string, and creation and modification dates, with getters
 * and setters and no logic of its own.
 */
package com.syrotia.android.mynotetaker.entities;

import java.io.Serializable;
import java.util.Date;

/**
 * A category: its name, kept as the text, with its creation and modification dates.
 */
public class NoteRevision implements Serializable{
    private long id;
    private Date creationDate;
    private Date lastModDate;
    /**
     * The only content field; setText takes its value under the parameter name noteText.
     */
    private String text;
    
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setText(String noteText) {
        this.text = noteText;
    }
    public void setLastModDate(Date lastModDate) {
        this.lastModDate = lastModDate;
    }
    public String getText() {
        return text;
    }
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
    public Date getLastModDate() {
        return lastModDate;
    }
    public Date getCreationDate() {
        return creationDate;
    }
    
}
