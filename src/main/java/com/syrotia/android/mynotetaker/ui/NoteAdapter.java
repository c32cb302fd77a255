/*
 * Feeds a list of Note objects into a RecyclerView, one notes_row layout per note. Each holder
 * shows a shortened title and a stacked icon chosen from the note's text and its attachment
 * counts. A tap is passed on to an optional OnNoteClickListener with the row position and the
 * bound note's id. Long presses are only enabled on the row here, so a context menu comes from
 * whoever registers the list for one.
 */
package com.syrotia.android.mynotetaker.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.syrotia.android.mynotetaker.R;
import com.syrotia.android.mynotetaker.entities.Note;

import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends RecyclerView.Adapter {

    private Context context;
    private int previewLength;
    private OnNoteClickListener clickListener;
    
    /**
     * The constructor replaces this initial list with the caller's list itself, so later changes
     * to that list show up once the adapter is notified.
     */
    private List<Note> notes = new ArrayList<Note>();

    // List<Note> objects are passed into the NoteAdapter constructor. 
    public NoteAdapter(Context context, List<Note> notes, int previewLength) {
        this.context = context;
        this.notes = notes;
        this.previewLength = previewLength;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parentViewGroup, int viewType) {
        return createNoteViewHolder(parentViewGroup, viewType);
    }

    public NoteViewHolder createNoteViewHolder(ViewGroup parentViewGroup, int viewType) {

        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so layout_ attributes on the row's root element are not
        // applied.
        LinearLayout rowView = (LinearLayout) vi.inflate(R.layout.notes_row, null);

        return new NoteViewHolder(rowView);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        bindNote((NoteViewHolder)viewHolder, pos);
    }

    public void bindNote(NoteViewHolder viewHolder, int pos) {
        viewHolder.bind(notes.get(pos));
    }

    @Override
    public int getItemCount() {
        return notes.size();
    }
    
    @Override
    public long getItemId(int position) {
        // Item ids are the notes' database ids rather than positions.
        return notes.get(position).getId();
    }

    /**
     * May be set after construction; while it is null, taps on rows are ignored.
     */
    public void setClickListener(OnNoteClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public interface OnNoteClickListener {
        void onItemClick(View view, int position, long itemId);
    }

    /* Note View Holder - caches UI components */
    public class NoteViewHolder extends RecyclerView.ViewHolder
             implements View.OnClickListener {

        private final TextView title;
        private final View icon;
        private Note note;

        public NoteViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.noteIcon);
            this.title = itemView.findViewById(R.id.noteTitle);
            // The holder is its own click listener, so every row tap goes to onClick below.
            itemView.setOnClickListener(this);
            // A long press opens the list's context menu for this row.
            itemView.setLongClickable(true);
        }

        /* Update UI components when bound to new note */
        public void bind(Note note) {
            // Kept so onClick can report the id of the note currently shown in this row.
            this.note = note;

            String noteTitle = this.note.getTitle();
            String noteText = this.note.getText();
            String previewTitle;

            // The title must not be null, and previewLength must be at least 2. With previewLength
            // 14, a 20-character title becomes its first 12 characters plus "...", 15 in all. The
            // cut is taken from the untrimmed title, so leading spaces still count.
            if (noteTitle.trim().length() > previewLength)
                previewTitle =  noteTitle.substring(0, previewLength-2) + "...";
            else
                previewTitle = noteTitle.trim();

            title.setText(previewTitle);

            List<Drawable> icons = new ArrayList<Drawable>();
            Resources res = context.getResources();

            // Any non-null text, even an empty string, gets the note icon; only null text gets
            // empty_note.
            icons.add(res.getDrawable(noteText != null
                    ? R.drawable.note
                    : R.drawable.empty_note));

            // Uses the stored counts, not the attachment lists, to decide which overlays to add.
            if (this.note.getRecordingCount() > 0)
                icons.add(res.getDrawable(R.drawable.note_icon_play));

            if (this.note.getPhotoCount() > 0)
                icons.add(res.getDrawable(R.drawable.note_icon_photo));

            Drawable iconImages[] = icons.toArray(new Drawable[icons.size()]);
            // The layers draw in list order, so the base note icon sits underneath the play and
            // photo overlays.
            LayerDrawable drawable = new LayerDrawable(iconImages);
            icon.setBackgroundDrawable(drawable);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // Reports the live adapter position, which can differ from the position the row
                // was bound at.
                clickListener.onItemClick(
                        v,
                        getAdapterPosition(),
                        note.getId());
            }
        }
    }
}
