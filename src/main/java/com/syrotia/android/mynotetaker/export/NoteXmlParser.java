/*
 * Rebuilds notes and categories from an exported XML document into one ExportData as a SAX
 * handler. It works as a small state machine: startElement picks a collection state from the
 * element name and creates a Note, NoteRevision category, NoteRecording or NotePhoto when one
 * begins. characters writes element text into the current object for that state, and endElement
 * resets the state and stores finished objects in the result lists. Version defaults to 1, so a
 * Version element only changes how attachments are read if it comes before them.
 */
package com.syrotia.android.mynotetaker.export;

import java.text.ParseException;
import java.util.ArrayList;

import com.syrotia.android.mynotetaker.entities.Note;
import com.syrotia.android.mynotetaker.entities.NotePhoto;
import com.syrotia.android.mynotetaker.entities.NoteRecording;
import com.syrotia.android.mynotetaker.entities.NoteRevision;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NoteXmlParser extends DefaultHandler {
	/**
	 * Collection states held in state; several have no case in characters, so text under those
	 * elements is dropped.
	 */
	private final static int DO_NOTHING = 0;
	private final static int COLLECT_NOTE_ID = 1;
	private final static int COLLECT_NOTE_TITLE = 2;
	private final static int COLLECT_NOTE_BODY = 3;
	private final static int COLLECT_NOTE_CATEGORY = 4;
	private final static int COLLECT_NOTE_PRIORITY = 5;
	private final static int COLLECT_NOTE_ATTACHMENT = 6;
	private final static int COLLECT_RECORDING_FILENAME = 7;
	private final static int COLLECT_RECORDING_TYPE = 8;
	private final static int COLLECT_NOTE_CREATION_DATE = 9;
	private final static int COLLECT_NOTE_LAST_MOD_DATE = 10;
	private final static int COLLECT_PHOTO_FILENAME = 11;
	private final static int COLLECT_VERSION = 12;
	private final static int COLLECT_CATEGORY_ID = 13;
	private final static int COLLECT_CATEGORY_NAME = 14;
	private final static int COLLECT_RECORDING = 15;
	private final static int COLLECT_RECORDING_CREATION_DATE = 16;
	private final static int COLLECT_RECORDING_LAST_MOD_DATE = 17;
	private final static int COLLECT_PHOTO = 18;
	private final static int COLLECT_PHOTO_CREATION_DATE = 19;
	private final static int COLLECT_PHOTO_LAST_MOD_DATE = 20;
	
	/**
	 * Built once per handler; startDocument gives it fresh lists, so parsing a second document
	 * with the same handler replaces the lists on the object an earlier getResult call returned.
	 */
	private ExportData result;
	private Note note;
	/**
	 * The category being filled, non-null only between a Category start and end tag; while set,
	 * note date elements write to it instead of the note.
	 */
	private NoteRevision category;
	/**
	 * Gates attachment element names: RecordedFileName, Photo, Type and the rest are only
	 * recognised after a NoteAttachments start tag.
	 */
	private boolean inAttachments;
	private NoteRecording recording;
	private NotePhoto photo;
	/**
	 * Says which field the next text chunk goes to; it is DO_NOTHING after each end tag, so
	 * whitespace between elements is ignored.
	 */
	private int state;
	private int version;
	
	public NoteXmlParser() {
		version = 1;
		result = new ExportData();
	}
	public ExportData getResult() {
		return result;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Only the range from start to start+length belongs to this call, and one element's text
		// may arrive over several calls.
		String s = new String(ch).substring(start, start+length);
		try {
			switch (state) {
			case COLLECT_NOTE_ID:
				// Numeric fields are parsed from a single chunk; a NumberFormatException is not
				// caught here and propagates out of characters.
				note.setId(Long.parseLong(s));
				break;
				
			case COLLECT_NOTE_TITLE:
				// Appended like the body, since an escaped character such as &amp; splits the text.
				note.setTitle(note.getTitle() == null ? s : note.getTitle() + s);
				break;
				
			case COLLECT_NOTE_BODY:
				if (note.getText() == null)
					note.setText(s);
				else
					note.setText(note.getText() + s);
				break;
				
			case COLLECT_NOTE_CATEGORY:
				note.setCategory(note.getCategory() == null ? s : note.getCategory() + s);
				break;
				
			case COLLECT_NOTE_PRIORITY:
				note.setPriority(Integer.parseInt(s));
				break;
				
			case COLLECT_RECORDING_FILENAME:
				recording.setFilename(s);
				break;
				
			case COLLECT_NOTE_LAST_MOD_DATE:
				// Inside a Category the dates are the category's own.
				if (category != null)
					category.setLastModDate(DateFormats.dateFormat.parse(s));
				else
					note.setLastModDate(DateFormats.dateFormat.parse(s));
				break;
				
			case COLLECT_NOTE_CREATION_DATE:
				if (category != null)
					category.setCreationDate(DateFormats.dateFormat.parse(s));
				else
					note.setCreationDate(DateFormats.dateFormat.parse(s));
				break;
				
			case COLLECT_PHOTO_FILENAME:
				photo.setFilename(s);
				break;
				
			case COLLECT_PHOTO_LAST_MOD_DATE:
				photo.setLastModDate(DateFormats.dateFormat.parse(s));
				break;
				
			case COLLECT_PHOTO_CREATION_DATE:
				photo.setCreationDate(DateFormats.dateFormat.parse(s));
				break;
				
			case COLLECT_RECORDING_CREATION_DATE:
				recording.setCreationDate(DateFormats.dateFormat.parse(s));
				break;
				
			case COLLECT_RECORDING_LAST_MOD_DATE:
				recording.setLastModDate(DateFormats.dateFormat.parse(s));
				break;
				
			case COLLECT_VERSION:
				try {
					version = Integer.parseInt(s);
				} catch (NumberFormatException nfe) {
					nfe.printStackTrace();
					// A Version that is not a number counts as 8, below 9, so file name elements
					// keep opening new attachments.
					version = 8;
				}
				break;
				
			case COLLECT_CATEGORY_ID:
				category.setId(Long.parseLong(s));
				break;
				
			case COLLECT_CATEGORY_NAME:
				category.setText(category.getText() == null ? s : category.getText() + s);
				break;
				
			default:
				break;
			}
		} catch (ParseException pe) {
			// A date that does not match DateFormats.dateFormat is only logged; the target keeps
			// whatever date it had.
			pe.printStackTrace();
		}
	}

	
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Every end tag stops collection, including those of elements not handled below.
		state = DO_NOTHING;
		localName = localName.trim();
		
		// Attachments are added to the note when their file name element ends, not when Photo or
		// Recording ends, so a date element after the file name still changes the object already
		// passed to the note.
		if ("Note".equals(localName))
			result.notes.add(note);
		else if ("Category".equals(localName)) {
			result.categories.add(category);
			// Clearing category sends later date elements back to the note.
			category = null;
		}
		else if ("NoteAttachment".equals(localName))
			inAttachments = false;
		else if ("PhotoFileName".equals(localName))
			note.addPhoto(photo);
		else if ("RecordedFileName".equals(localName))
			note.addRecording(recording);
	}


	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		
		// Each parsed document starts from empty note and category lists.
		result.notes = new ArrayList<Note>();
		result.categories = new ArrayList<NoteRevision>();
	}


	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		localName = localName.trim();
		
		// A new Note or Category replaces the previous object, which endElement has already stored
		// if its end tag was seen.
		if ("Note".equals(localName)) {
			note = new Note();
		} else if ("Category".equals(localName)) {
			category = new NoteRevision();
		} else if ("Version".equals(localName)){
			state = COLLECT_VERSION;
		} else if ("CategoryId".equals(localName)) {
			state = COLLECT_CATEGORY_ID;
		} else if ("CategoryName".equals(localName)) {
			state = COLLECT_CATEGORY_NAME;
		} else if ("NoteId".equals(localName)) {
			state = COLLECT_NOTE_ID;
		} else if ("NoteTitle".equals(localName)) {
			state = COLLECT_NOTE_TITLE;
		} else if ("NoteBody".equals(localName)) {
			state = COLLECT_NOTE_BODY;
		} else if ("NoteCategory".equals(localName)) {
			state = COLLECT_NOTE_CATEGORY;
		} else if ("NotePriority".equals(localName)) {
			state = COLLECT_NOTE_PRIORITY;
		} else if ("NoteCreationDate".equals(localName)) {
			state = COLLECT_NOTE_CREATION_DATE;
		} else if ("NoteLastModDate".equals(localName)) {
			state = COLLECT_NOTE_LAST_MOD_DATE;
		} else if ("NoteAttachments".equals(localName)) {
			// Text directly inside NoteAttachments is ignored, since its state has no case in
			// characters.
			inAttachments = true;
			state = COLLECT_NOTE_ATTACHMENT;
		} else if (inAttachments) {
			// Before version 9 a file name element starts a new attachment
			if ("RecordedFileName".equals(localName)) {
				state = COLLECT_RECORDING_FILENAME;
				// In the older layout each file name element gets a fresh object linked by the
				// note's id, so NoteId must be read before attachments; from version 9 the Photo
				// or Recording element has already created it.
				if (version < 9) {
					recording = new NoteRecording();
					recording.setNoteId(note.getId());
				}
			} else if ("PhotoFileName".equals(localName)) {
				state = COLLECT_PHOTO_FILENAME;
				if (version < 9) {
					photo = new NotePhoto();
					photo.setNoteId(note.getId());
				}
			} else if ("Recording".equals(localName)) {
				state = COLLECT_RECORDING;
				recording = new NoteRecording();
				recording.setNoteId(note.getId());
			} else if ("Photo".equals(localName)) {
				state = COLLECT_PHOTO;
				photo = new NotePhoto();
				photo.setNoteId(note.getId());
			} else if ("Type".equals(localName)) {
				state = COLLECT_RECORDING_TYPE;
			} else if ("RecordedCreationDate".equals(localName)) {
				state = COLLECT_RECORDING_CREATION_DATE;
			} else if ("RecordedLastModDate".equals(localName)) {
				state = COLLECT_RECORDING_LAST_MOD_DATE;
			}
		}
	}
}
