/*
 * onCreate restores the selection, queries the media store for picture paths, sizes square cells
 * from the screen width and sets up the grid. selectedList is the state shared by the adapter, the
 * Done button and saved state. A tap on a cell toggles its entry there, rebinds that cell and
 * refreshes the button, and binding reads the list to show the check mark and dim the picture.
 */
package com.elvotia.app.imagepicker.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.imagepicker.model.ImageEntry;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the device's pictures, newest first, in a grid where taps select and deselect them.
 * Done returns RESULT_OK with the selected pictures, in the order they were selected, as the
 * parcelable list "imageEntryList"; Cancel returns RESULT_CANCELED.
 */
public class PickerActivity extends AppCompatActivity {

    private static final int SPAN_COUNT = 3;
    private static final int SPACING_DP = 2;

    private ArrayList<ImageEntry> imageEntryList = new ArrayList<>();
    /**
     * Kept in tap order; because entries compare by path, entries restored from saved state still
     * match those of a new query.
     */
    private ArrayList<ImageEntry> selectedList = new ArrayList<>();
    private Button btnDone;
    /**
     * Edge in pixels of a square cell, used both as its height and as the decode size.
     */
    private int itemSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picker);
        setTitle(R.string.picker_title);

        if (savedInstanceState != null) {
            selectedList = savedInstanceState.getParcelableArrayList("selectedList");
        }
        // The query runs again on each creation; restored selections whose picture no longer shows
        // up stay in selectedList and are still returned.
        imageEntryList = loadImageEntries();

        int spacing = (int) (SPACING_DP * getResources().getDisplayMetrics().density);
        // Example: density 2 gives spacing 4; with a width of 1080 pixels, 1080 / 3 - 4 = 356, and
        // the decoration's 2 pixels on each side bring each cell back to 360.
        itemSize = getResources().getDisplayMetrics().widthPixels / SPAN_COUNT - spacing;

        RecyclerView recyclerView = findViewById(R.id.picker_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, SPAN_COUNT));
        recyclerView.addItemDecoration(new SpacesItemDecoration(spacing));
        recyclerView.setAdapter(new ImageAdapter());

        findViewById(R.id.picker_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        btnDone = findViewById(R.id.picker_btn_done);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putParcelableArrayListExtra("imageEntryList", selectedList);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // Sets the starting state: disabled, with a count of 0, when nothing is selected yet.
        updateDoneButton();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("selectedList", selectedList);
    }

    /**
     * Pictures without a file path are left out, because pages are created from the path.
     */
    private ArrayList<ImageEntry> loadImageEntries() {
        ArrayList<ImageEntry> list = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // The projection asks for the one DATA column, so it is index 0.
                    String path = cursor.getString(0);
                    if (path != null) {
                        list.add(new ImageEntry(path));
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading throws.
                cursor.close();
            }
        }
        return list;
    }

    private void updateDoneButton() {
        btnDone.setEnabled(!selectedList.isEmpty());
        // With three pictures selected the label is the system OK text followed by " (3)".
        btnDone.setText(getString(android.R.string.ok) + " (" + selectedList.size() + ")");
    }

    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView image;
            ImageView check;

            ViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.picker_image);
                check = itemView.findViewById(R.id.picker_check);
                image.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_image, parent, false);
            // Only the height is set; the grid gives each span its width.
            view.getLayoutParams().height = itemSize;
            final ViewHolder holder = new ViewHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getBindingAdapterPosition();
                    // NO_POSITION when the tap arrives while the item has no adapter position,
                    // such as during a data change; the tap is then ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    ImageEntry entry = imageEntryList.get(position);
                    // remove returns true when the entry was selected, so one call both tests and
                    // deselects; otherwise the entry is appended, which keeps tap order.
                    if (!selectedList.remove(entry)) {
                        selectedList.add(entry);
                    }
                    // Only this cell is rebound, to update its check mark and dimming.
                    notifyItemChanged(position);
                    updateDoneButton();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            ImageEntry entry = imageEntryList.get(position);
            // Decoded at cell size, so large photos do not fill the memory.
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(entry.path)))
                    .setResizeOptions(new ResizeOptions(itemSize, itemSize))
                    .build();
            holder.image.setController(Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setOldController(holder.image.getController())
                    .build());
            boolean selected = selectedList.contains(entry);
            holder.check.setVisibility(selected ? View.VISIBLE : View.GONE);
            holder.image.setAlpha(selected ? 0.6f : 1f);
        }

        @Override
        public int getItemCount() {
            return imageEntryList.size();
        }
    }
}
