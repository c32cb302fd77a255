/*
 * Holds one note in Serializable form: its title, text, category, priority, creation and
 * modification dates, and separate lists of recordings and photos. The stored photo and recording
 * counts are plain fields, and nothing here keeps them in step with the lists. The has* checks
 * read the lists, while NoteAdapter picks its icons from the counts, so a caller must set both for
 * the two to agree.
 */
package com.syrotia.android.mynotetaker.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Note implements Serializable{
	
    private long id;
	private String title;
	private String text;
	/**
	 * Set only through setRecordingCount, never derived from the recordings list; NoteAdapter
	 * shows the play icon when this is above zero.
	 */
	private int recordingCount;
	private int photoCount;
	private String category;
	/**
	 * A new note starts at priority 0 until setPriority is called.
	 */
	private int priority = 0;
	private Date creationDate;
	private Date lastModDate;
	/**
	 * Both lists start empty, but setRecordings or setPhotos can replace them with null, which is
	 * why the add and has* methods check for null.
	 */
	private ArrayList<NoteRecording> recordings = new ArrayList<NoteRecording>();
	private ArrayList<NotePhoto> photos = new ArrayList<NotePhoto>();
	
	public long getId() {
        return id;
    }
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
    public void setId(long id) {
        this.id = id;
    }
    
    public void addPhoto(NotePhoto photo){
    	// Recreates the list if setPhotos stored null, so adding always succeeds.
    	if (photos == null)
    		photos = new ArrayList<NotePhoto>();
    	
    	photos.add(photo);
    }
    
    public void addRecording(NoteRecording recording){
    	
    	// Same null recovery as addPhoto, for a list cleared through setRecordings(null).
    	if (recordings == null)
    		recordings = new ArrayList<NoteRecording>();
    	
    	recordings.add(recording);
    }
	
    public void setText(String text) {
        this.text = text;
    }
    
	public void setRecordings(ArrayList<NoteRecording> recordings) {
		this.recordings = recordings;
	}

	public void setLastModDate(Date lastModDate) {
        this.lastModDate = lastModDate;
    }
    
    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public void setPhotos(ArrayList<NotePhoto> photos) {
		this.photos = photos;
	}
    
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }
    
    public void setRecordingCount(int recordingCount) {
        this.recordingCount = recordingCount;
    }
    
	public void setCategory(String category) {
		this.category = category;
	}

	public String getText() {
		return text;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getCategory() {
		return category;
	}
	
	public int getPriority() {
		return priority;
	}

	public ArrayList<NoteRecording> getRecordings() {
		return recordings;
	}
	
	public ArrayList<NotePhoto> getPhotos() {
		return photos;
	}
	
	public boolean hasRecordings(){
		// A null list and an empty list both count as having no recordings.
		return ((recordings != null) && (!recordings.isEmpty()));
	}
	
	public boolean hasPhotos(){
		return ((photos != null) && (!photos.isEmpty()));
	}

	/**
	 * Looks only at the lists, not the counts, so a note with photoCount 2 but an empty photos
	 * list reports no attachments.
	 */
	public boolean hasAttachments(){
		return hasRecordings() || hasPhotos();
	}
	
	public Date getLastModDate() {
        return lastModDate;
    }
	
	public Date getCreationDate() {
        return creationDate;
    }
	
	public int getPhotoCount() {
        return photoCount;
    }
	
	public int getRecordingCount() {
        return recordingCount;
    }
    
	@Override
	public String toString() {
		// The lists print through each item's own toString; the two counts are not included.
		return "Note [noteId=" + id + ", noteText="
				+ text + ", noteTitle=" + title
				+ ", noteCategory=" + category + ", priority=" + priority + ", noteRecordings="
				+ recordings + ", notePhotos=" + photos
				+ ", creationDate=" + creationDate + ", lastModDate="
				+ lastModDate + "]";
	}
	
}
