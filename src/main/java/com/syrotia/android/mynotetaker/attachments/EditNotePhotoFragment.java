/*
 * Shows a note's photos as one large image above a strip of clickable thumbnails. The user can
 * swipe between photos, open the shown one in an external viewer, take a new photo or retake the
 * current one with the camera app, and delete one after confirming. The photo list comes from the
 * fragment arguments, or from saved state after recreation. currentIndex picks the shown photo,
 * and -1 means nothing is shown or an addition is pending. Changes are not stored here but
 * reported to the hosting activity through EditNotePhotoListener. Each thumbnail carries its list
 * index as a tag, so the strip and the photos list must be changed together.
 */
package com.syrotia.android.mynotetaker.attachments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrotia.android.common.SwipeGestureListener;
import com.syrotia.android.mynotetaker.R;
import com.syrotia.android.mynotetaker.entities.NotePhoto;
import com.syrotia.android.mynotetaker.export.NoteManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Interface class that handles displaying all the photos for a note.
 *
 * It will display photo thumbnails below the main image.  Photos can be added by using the camera
 * button.
 *
 * Each photo can also be removed by deleting with photo icon.
 */
public class EditNotePhotoFragment extends Fragment {

    /**
     * Request codes let onActivityResult tell results apart; only TAKE_PHOTO_REQUEST results are
     * acted on.
     */
    private static final int TAKE_PHOTO_REQUEST = 101;
    private static final int REVIEW_PHOTO_REQUEST = 102;

    /**
     * Photos in display order; a photo's position here equals its thumbnail's tag and its child
     * position in galleryLayout.
     */
    private List<NotePhoto> photos;
    /**
     * Full-size image now on screen, or null after onPause or when the placeholder is shown;
     * showPhoto recycles it before decoding the next one.
     */
    private Bitmap currentBitmap;
    /**
     * Set by generatePhotoFileName before each capture and read by savePhoto after the camera
     * returns; it goes into saved state because the fragment can be recreated while the camera app
     * is open.
     */
    private String photoFileName;
    /**
     * Index into photos of the shown photo; -1 while the list is empty or while a new photo is
     * being added.
     */
    private int currentIndex;
    /**
     * Index to go back to if a capture for a new photo is cancelled; showPhoto keeps it equal to
     * currentIndex otherwise.
     */
    private int previousIndex;
    /**
     * Starting index from the arguments or saved state; onActivityCreated copies it into
     * currentIndex.
     */
    private int initialIndex;
    /**
     * Order value for the next added photo, taken from the arguments and raised by one per
     * addition; it is not kept in saved state.
     */
    private int nextOrderNum;

    private LinearLayout galleryLayout;
    private HorizontalScrollView horizontalScrollView;
    private ScrollView verticalScrollView;
    private ImageView photoView;

    private LayoutHelper utils;
    private EditNotePhotoListener listener;

    /**
     * Active only between onResume and onPause; turns the local "myNoteTaker-onBackPressed"
     * broadcast into onBackPressed, which ends editing through the listener.
     */
    private transient BroadcastReceiver backPressedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBackPressed();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Note Photo Editor Frag", "Resuming fragment");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(backPressedReceiver, new IntentFilter("myNoteTaker-onBackPressed"));
        // The bitmap was recycled on pause, so the photo is loaded again unless already shown.
        if (currentBitmap == null) {
            showPhoto(currentIndex);
        }
    }

    @Override
    public void onPause() {
        // The view is cleared before recycling so it never draws a recycled bitmap; setting the
        // field to null makes onResume decode the photo again.
        if (currentBitmap != null) {
            photoView.setImageBitmap(null);
            currentBitmap.recycle();
            currentBitmap = null;
        }
        // Paired with the registration in onResume, so back presses are ignored while the fragment
        // is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(backPressedReceiver);
        Log.d("Note Photo Editor Frag", "Pausing fragment");
        super.onPause();
    }

    /**
     * Implemented by the hosting activity (checked in onCreate). onPhotoRetake gets the photo
     * while it still has its old file name, onPhotoSave follows every add or retake, and
     * onPhotoDelete gets a photo already removed from the list.
     */
    public interface EditNotePhotoListener {
            void onPhotoRetake(NotePhoto photo);
            void onPhotoDelete(NotePhoto photo);
            void onPhotoSave(NotePhoto photo);
            void onEditFinished();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.photo_view, container, false);

        photoView = view.findViewById(R.id.photoView);
        galleryLayout = view.findViewById(R.id.imageGalleryLayout);
        horizontalScrollView = view.findViewById(R.id.horizontalScroll);
        verticalScrollView = view.findViewById(R.id.verticalScroll);

        // Swipe right goes back and swipe left goes forward, both wrapping around; a tap opens the
        // shown photo in another app.
        photoView.setOnTouchListener(new SwipeGestureListener(getActivity()) {
            @Override
            public void onSwipeRight() {
                Log.e("Note Photo Editor Frag", "Swiping right");
                showPreviousPhoto();
            }

            @Override
            public void onSwipeLeft() {
                Log.e("Note Photo Editor Frag", "Swiping left");
                showNextPhoto();
            }

            @Override
            public void onTouchClick() {
                Log.e("Note Photo Editor Frag", "Clicking from touch");
                // Skipped when no photo is shown, since -1 is not a valid list index.
                if (EditNotePhotoFragment.this.currentIndex >= 0) {
                    File outputDir = new File(NoteManager.photosDir);

                    //Get full path to the photo
                    File outputFile = new File(outputDir, photos.get(EditNotePhotoFragment.this.currentIndex).getFilename());

                    //Set up the intent
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The file is shared as a FileProvider content URI under the authority
                    // "<package>.provider", and read permission is granted to the viewing app.
                    intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", outputFile), "image/png");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    //Start system view
                    EditNotePhotoFragment.this.startActivityForResult(intent, REVIEW_PHOTO_REQUEST);
                }
            }
        });

        // Makes the add, retake and delete actions from onCreateOptionsMenu appear.
        setHasOptionsMenu(true);

        return view;
    }

    public void onBackPressed() {
        if (this.listener != null) {
            this.listener.onEditFinished();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On success savePhoto uses photoFileName, which the camera app has just written to.
        if (requestCode == EditNotePhotoFragment.TAKE_PHOTO_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                savePhoto();
            } else {
                //Capture was cancelled, so go back to the photo that was shown before
                currentIndex = previousIndex;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        try {
            // The hosting activity must implement the listener; otherwise the ClassCastException
            // is thrown again with a message naming the activity.
            listener = (EditNotePhotoListener) getActivity();
        } catch (ClassCastException e) {

            throw new ClassCastException(getActivity().toString()
                    + " must implement EditNotePhotoListener");
        }
        // Arguments must be set, with keys "photos", "Index" and "NextOrderNum"; a null bundle
        // would fail on the next line.
        Bundle bundle = this.getArguments();
        this.photos = bundle.getParcelableArrayList("photos");
        this.initialIndex = bundle.getInt("Index");
        this.nextOrderNum = bundle.getInt("NextOrderNum");
        if (savedInstance != null) {
            // Made again, e.g. while the camera app was open: the photo being taken is not lost.
            this.photos = (List<NotePhoto>) savedInstance.getSerializable("photos");
            this.initialIndex = savedInstance.getInt("Index");
            this.photoFileName = savedInstance.getString("photoFileName");
        }

        // Shared helper for colours, thumbnail cards, thumbnail files and dp-to-pixel conversion.
        this.utils = LayoutHelper.getInstance(this.getActivity());
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit_photo_actions, menu);

        menu.findItem(R.id.catSpinner);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Add falls through into retake. It first saves the shown index and sets currentIndex to
        // -1, so savePhoto appends instead of replacing. For example, while index 2 is shown, Add
        // sets previousIndex 2 and currentIndex -1, and a cancelled capture restores 2. Both
        // actions then pick a new file name and start the camera.
        switch (item.getItemId()) {
            case R.id.action_photo_add:
                previousIndex = currentIndex;
                currentIndex = -1;
            case R.id.action_photo_retake:
                generatePhotoFileName();
                dispatchTakePhotoIntent();
                return true;
            // Deletion goes through a confirmation dialog.
            case R.id.action_photo_delete:
                confirmDelete();
                return true;
            default:
                Log.w("My Note Taker", "in onOptionsItemSelected, no match for item in EditNotePhotoFragment: " + item);
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applied here rather than in onCreate, after the arguments and saved state have been
        // read.
        currentIndex = initialIndex;

        // Missing photos in the arguments give an empty list, so the size and index checks below
        // still work.
        if (photos == null) {
            photos = new ArrayList<>();
        }

        previousIndex = currentIndex;

        // Thumbnails are built first so that showPhoto finds the card to highlight.
        refreshThumbnails();
        showPhoto(currentIndex);
    }

    private void showNextPhoto() {
        navigatePhoto(true);
    }

    private void showPreviousPhoto() {
        navigatePhoto(false);
    }

    /**
     * Wraps at both ends. With 3 photos, next from 2 gives 3, which equals the size, so it becomes
     * 0; previous from 0 gives -1, which becomes 2. With an empty list, next from -1 gives 0,
     * which equals the size and so becomes -1, and then becomes size - 1 = -1, so the placeholder
     * is shown.
     */
    private void navigatePhoto(boolean next) {
        int nextIndex = currentIndex;
        if (next) {
            nextIndex++;
        } else {
            nextIndex--;
        }
        if (nextIndex == photos.size()) {
            nextIndex = photos.isEmpty() ? -1 : 0;
        }
        if (nextIndex < 0 ) {
            nextIndex = photos.size() - 1;
        }
        showPhoto(nextIndex);
    }

    /**
     * photoFileName must already be set by generatePhotoFileName; the camera writes the full image
     * to that file.
     */
    private void dispatchTakePhotoIntent() {
        Log.d("Note Photo Editor Frag", "Preparing to take a photo");

        //Set up an Intent using the MediaStore constant for the image capture
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //Get output directory
        File outputDir = new File(NoteManager.photosDir);
        Log.v("Note Photo Editor Frag", "Saving photo to the folder : " + outputDir.getPath());
        // Runs only the first time, when the photos folder does not exist yet.
        if (!outputDir.isDirectory()) {
            Log.v("Note Photo Editor Frag", "Folder didn't exist so creating it.");
            boolean createResult = outputDir.mkdirs();
            Log.v("Note Photo Editor Frag", "Folder created : " + createResult);

            //Add .nomedia file so that the gallery doesn't show our photos
            File noMediaFile = new File(outputDir, ".nomedia");
            // A failure here shows a toast and the capture still goes ahead.
            try {
                noMediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Sorry, this app had issues making this folder invisible to the photo gallery.  Please let the developers know and they will fix this issue!", Toast.LENGTH_LONG).show();
            }
        }

        //Get full path to the photo
        File outputFile = new File(outputDir, photoFileName);
        Log.v("Note Photo Editor Frag", "Photo will be : " + outputFile.getAbsolutePath());

        //Tell the media capture app to store the image at this location
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", outputFile));
        // Write permission lets the camera app save to the content URI given as EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        //Start the image capture Intent
        Log.v("Note Photo Editor Frag", "Calling system service to take a photo");
        // The result comes back to onActivityResult under TAKE_PHOTO_REQUEST.
        this.startActivityForResult(intent, TAKE_PHOTO_REQUEST);
    }

    private void savePhoto() {

        Date currentDate = new Date();

        NotePhoto newPhoto;
        // -1 marks an addition made through the Add action. The new photo gets noteId -1 and the
        // current nextOrderNum; for example, order 4 is used and the counter becomes 5.
        if (currentIndex == -1) {
            Log.d("Note Photo Editor Frag", "Adding a new photo");
            newPhoto = new NotePhoto();
            newPhoto.setNoteId(-1L);
            newPhoto.setFilename(photoFileName);
            newPhoto.setCreationDate(currentDate);
            newPhoto.setLastModDate(currentDate);
            newPhoto.setOrder(this.nextOrderNum++);

            photos.add(newPhoto);

            // The new photo is last, so its thumbnail tag is size - 1 and stays aligned with the
            // list.
            currentIndex = photos.size() - 1;
            addThumbnail(newPhoto, currentIndex);
        } else {
            Log.d("Note Photo Editor Frag", "Retaking photo");
            newPhoto = photos.get(currentIndex);
            // The listener is told before the file name changes, so it still sees the old file.
            this.listener.onPhotoRetake(newPhoto);
            newPhoto.setFilename(photoFileName);
            newPhoto.setLastModDate(currentDate);
        }

        // Called for both additions and retakes.
        this.listener.onPhotoSave(newPhoto);

        //Reload everything now that we got a new photo saved; the thumbnails first, so the
        //current one stays highlighted
        refreshThumbnails();
        showPhoto(currentIndex);
    }

    private void generatePhotoFileName() {
        // The name is "photo" followed by the current time in milliseconds and ".png", so each
        // capture writes a new file.
        this.photoFileName = "photo" + System.currentTimeMillis() + ".png";
    }

    /**
     * Will highlight the photo view and thumbnail so that the user knows what is currently selected
     * @param oldIndex
     * @param newIndex
     */
    private void highlightSwappedThumbnails(int oldIndex, int newIndex) {
        // Must run before currentIndex changes, because oldIndex is the card to un-highlight.
        // getChildAt returns null when the index is out of range, such as -1, so those cards are
        // skipped.
        Log.d("Note Photo Editor Frag", "Swapping " + oldIndex + " for " + newIndex);
        CardView oldThumb = (CardView) galleryLayout.getChildAt(oldIndex);
        CardView newThumb = (CardView) galleryLayout.getChildAt(newIndex);

        if (oldThumb != null) {
            int dkBackground = this.utils.getColor(R.color.darkBackground);
            Log.d("Note Photo Editor Frag", "Old is :" + dkBackground);
            oldThumb.setCardBackgroundColor(dkBackground);
        }
        if (newThumb != null) {
            int accentColor = this.utils.getColor(R.color.accentColor);
            Log.d("Note Photo Editor Frag", "New is :" + accentColor);
            newThumb.setCardBackgroundColor(accentColor);
        }
    }

    private void confirmDelete() {
        // Does nothing when no photo is shown.
        if (currentIndex >= 0) {

            AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getActivity());
            deleteBuilder.setMessage("Are you sure you wish to remove this photo?")
                    .setPositiveButton("Yes", confirmDeleteClickListener)
                    .setNegativeButton("Cancel", cancelClickListener);
            deleteBuilder.show();
        }
    }

    private void deletePhoto() {
        // Steps run in order: remove from the list, notify the listener, drop the card (which
        // shifts later tags down), then step back if the last photo went. With 3 photos, deleting
        // index 2 leaves size 2 and moves to 1. Deleting the only photo gives 0 == 0, so the index
        // becomes -1 and the placeholder is shown.
        NotePhoto photo = this.photos.remove(this.currentIndex);
        this.listener.onPhotoDelete(photo);
        removeThumbnail(this.currentIndex);
        if (currentIndex == photos.size()) {
            currentIndex = currentIndex - 1;
        }
        showPhoto(this.currentIndex);
    }

    /**
     * Remove the thumbnail for the given index
     * @param index
     */
    private void removeThumbnail(int index) {
        // Matches by tag, not by child position. After the match is removed, each later tag drops
        // by one; for example, tags 0,1,2,3 become 0,1,2 after removing 1.
        for (int i = 0; i < this.galleryLayout.getChildCount(); i++) {
            View current = this.galleryLayout.getChildAt(i);
            if (current instanceof CardView && Integer.valueOf(index).equals(current.findViewById(R.id.photoCardImage).getTag())) {
                this.galleryLayout.removeViewAt(i);
                // The thumbnails after it move down one place in photos.
                for (int j = i; j < this.galleryLayout.getChildCount(); j++) {
                    View image = this.galleryLayout.getChildAt(j).findViewById(R.id.photoCardImage);
                    image.setTag((Integer) image.getTag() - 1);
                }

                // Each scroll view is null-checked because a given layout may contain only one of
                // them.
                if (this.horizontalScrollView != null) {
                    this.horizontalScrollView.fullScroll(View.FOCUS_LEFT);
                }
                if (this.verticalScrollView != null) {
                    this.verticalScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the whole strip, so the tags become 0 to n-1 in list order.
     */
    private void refreshThumbnails() {
        this.galleryLayout.removeAllViews();
        int index = 0;
        for (NotePhoto photo : photos) {
            addThumbnail(photo, index);
            index++;
        }
    }

    private View.OnClickListener takePhotoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            generatePhotoFileName();
            EditNotePhotoFragment.this.dispatchTakePhotoIntent();
        }
    };

    /**
     * Cancel does nothing beyond closing the dialog.
     */
    private DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
        }
    };

    /**
     * Tapping another thumbnail fades the image out over 25 ms, switches photos when the fade
     * ends, and fades back in. This happens only on API 16 and later, where withEndAction exists.
     */
    private View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag set in addThumbnail gives the list index of the tapped photo.
            int index = (Integer) v.getTag();
            if (EditNotePhotoFragment.this.currentIndex != index) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    EditNotePhotoFragment.this.photoView.animate()
                            .setDuration(25)
                            .alpha(0.0f)
                            .withEndAction(new Runnable() {
                                public void run() {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        EditNotePhotoFragment.this.showPhoto(index);
                                        EditNotePhotoFragment.this.photoView.animate()
                                                .setDuration(25)
                                                .alpha(1.0f);
                                    }
                                }
                            });
                }
            }
        }
    };

    /**
     * Confirming the dialog removes the shown photo.
     */
    private DialogInterface.OnClickListener confirmDeleteClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            deletePhoto();
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            confirmDelete();
        }
    };

    /**
     * Clears both fields, so a later cancelled Add returns to this photo. A photo with no file
     * name gets the "nophoto" image. A negative index clears and recycles the bitmap, asks for
     * garbage collection, and shows the placeholder.
     */
    private void showPhoto(int index) {
        highlightSwappedThumbnails(currentIndex, index);
        currentIndex = index;
        previousIndex = currentIndex;
        if (currentIndex >= 0 ) {
            NotePhoto photo = photos.get(currentIndex);
            if (photo.getFilename() != null) {
                // The old bitmap is recycled before a new one is decoded, so only one full-size
                // image is held at a time.
                if (currentBitmap != null) {
                    currentBitmap.recycle();
                }
                currentBitmap = BitmapFactory.decodeFile(NoteManager.photosDir + "/" + photo.getFilename());
                photoView.setImageBitmap(currentBitmap);
            } else {
                photoView.setImageResource(R.drawable.nophoto);
            }
        } else {
            photoView.setImageBitmap(null);
            if (currentBitmap != null) {
                currentBitmap.recycle();
                currentBitmap = null;
            }
            System.gc();

            photoView.setImageResource(R.drawable.nophoto);
        }
    }

    /**
     * Uses a cached thumbnail from the "thumb" subfolder, which has the same file name. Without
     * one, it decodes the full image and has utils write and return a 128-size thumbnail. If a
     * file is missing, the exception is printed and no card is added.
     */
    private void addThumbnail(NotePhoto photo, int index) {
        CardView thumb = utils.createPhotoThumb();

        ImageView child = thumb.findViewById(R.id.photoCardImage);

        try {

            String fullPath = NoteManager.photosDir + "/" +  photo.getFilename();
            String thumbPath = NoteManager.photosDir + "/thumb/" + photo.getFilename();
            File thumbFile = new File(thumbPath);
            Bitmap thumbnail = null;
            if (thumbFile.exists()) {
                //Grab thumbnail
                FileInputStream thumbInputStream = new FileInputStream(thumbPath);
                thumbnail = BitmapFactory.decodeStream(thumbInputStream);

            } else {
                FileInputStream fis = new FileInputStream(fullPath);
                Bitmap current = BitmapFactory.decodeStream(fis);
                thumbnail = utils.saveThumbnail(thumbPath, current, 128);
            }

            child.setImageBitmap(thumbnail);

            child.setOnClickListener(thumbnailClickListener);
            // The tag holds the list index, read by the click listener and by removeThumbnail.
            child.setTag(index);

            LinearLayout.LayoutParams properties;

            // In landscape the cards are 64 dp tall and fill the width, with 8 dp margins above
            // and below; in portrait they are 64 dp wide and fill the height, with 8 dp margins at
            // the sides.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                //We are in landscape mode
                properties = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        utils.dpToPx(64.0f));
                properties.setMargins(0, utils.dpToPx(8.0f), 0, utils.dpToPx(8.0f));
            } else {
                //We are in portrait mode
                properties = new LinearLayout.LayoutParams(utils.dpToPx(64.0f),
                        LinearLayout.LayoutParams.MATCH_PARENT);
                properties.setMargins(utils.dpToPx(8.0f), 0, utils.dpToPx(8.0f), 0);

            }

            // Appended at the end, so child position equals index as long as cards are added in
            // list order.
            this.galleryLayout.addView(thumb, this.galleryLayout.getChildCount(), properties);

            if (this.horizontalScrollView != null) {
                this.horizontalScrollView.fullScroll(View.FOCUS_LEFT);
            }
            if (this.verticalScrollView != null) {
                this.verticalScrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read back in onCreate. The cast assumes the list is serializable, and "Index" holds
     * currentIndex, which is -1 during an addition.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putSerializable("photos", (Serializable) photos);
        savedInstanceState.putInt("Index", currentIndex);
        savedInstanceState.putString("photoFileName", photoFileName);
        super.onSaveInstanceState(savedInstanceState);
    }
}
