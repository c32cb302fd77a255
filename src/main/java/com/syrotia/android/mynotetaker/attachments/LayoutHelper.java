/*
 * Provides one shared helper that converts dp to pixels, resolves colours, writes square PNG
 * thumbnails and inflates the photo and voice thumbnail cards. The Context given to the first
 * getInstance call is kept and used by every method to reach resources and system services.
 */
package com.syrotia.android.mynotetaker.attachments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.syrotia.android.mynotetaker.R;
import com.syrotia.android.mynotetaker.entities.NoteRecording;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class LayoutHelper {

    private Context context;
    private LayoutInflater inflater;
    private static LayoutHelper instance;

    private LayoutHelper(Context context) {
        this.context = context;
    }

    /**
     * Creates the single instance on the first call only. Later calls return it and ignore their
     * context argument.
     */
    public static LayoutHelper getInstance(Context context) {
        if (null == instance) {
            instance = new LayoutHelper(context);
        }
        return instance;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5, 3dp gives 4.5 +
     * 0.5 = 5.
     */
    public int dpToPx(float dp) {
        Resources r = context.getResources();
        return (int) (dp * r.getDisplayMetrics().density + 0.5f);
    }

    public int getColor(int colourResource) {
        return ContextCompat.getColor(context, colourResource);
    }

    /**
     * Center-crops thumb to a size by size square, writes it as a PNG to filename and returns the
     * cropped bitmap. filename must have a parent directory, which is created if absent. If the
     * file can't be opened, FileNotFoundException propagates after the directories have been made.
     */
    public Bitmap saveThumbnail(String filename, Bitmap thumb, int size) throws FileNotFoundException {

        File f = new File(filename);
        f.getParentFile().mkdirs();

        Bitmap newThumb = ThumbnailUtils.extractThumbnail(thumb, size, size);

        FileOutputStream out = new FileOutputStream(filename);
        // PNG is lossless, so the quality value 100 has no effect.
        newThumb.compress(Bitmap.CompressFormat.PNG, 100, out);

        // A failure to close is only printed, and the cropped bitmap is still returned.
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return newThumb;
    }

    public CardView createPhotoThumb() {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The card is inflated with no parent, so it has no layout params until the caller adds it
        // with its own.
        return (CardView) inflater.inflate(R.layout.photo_thumb_card, null);
    }

    public CardView createVoiceThumb(ViewGroup gallery, NoteRecording recording, int index) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final CardView newCard = (CardView) inflater.inflate(R.layout.voice_thumb_card, null);

        final TextView id = newCard.findViewById(R.id.voiceCardId);
        final TextView duration = newCard.findViewById(R.id.voiceCardDuration);

        Resources r = context.getResources();

        // Cards are numbered from one, so index 0 shows as 1.
        id.setText(String.format(r.getString(R.string.id_with_sign), index + 1));
        duration.setText(String.format(r.getString(R.string.time_in_seconds), recording.getRecordingLength()));

        return newCard;
    }
}
