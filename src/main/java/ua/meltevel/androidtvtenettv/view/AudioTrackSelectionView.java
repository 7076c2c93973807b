/*
 * Shows the audio tracks of the current IPTV data as a two-column grid of buttons and reports the
 * track whose button is clicked. The constructor inflates the layout, reads the track list from
 * IPTV.getData() and hands it to the adapter. Each bound button's click goes through
 * onAudioTrackSelected to the listener given to setOnAudioTrackSelectedListener. That listener
 * must be set before any button can be clicked, because it is called without a null check.
 */
package ua.meltevel.androidtvtenettv.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tenet.lib.tv.IPTV;
import tenet.lib.tv.types.AudioTrack;

import ua.meltevel.androidtvtenettv.App;
import ua.meltevel.androidtvtenettv.R;

public class AudioTrackSelectionView extends LinearLayout {

    public interface OnAudioTrackSelectedListener {
        void onAudioTrackSelected(AudioTrack track);
    }

    private List<AudioTrack> audioTracks;
    private OnAudioTrackSelectedListener onAudioTrackSelectedListener;

    public void setOnAudioTrackSelectedListener(OnAudioTrackSelectedListener onAudioTrackSelectedListener) {
        this.onAudioTrackSelectedListener = onAudioTrackSelectedListener;
    }

    RecyclerView buttonsRecyclerView;
    AudioTrackRVAdapter audioTrackAdapter;

    public AudioTrackSelectionView(@NonNull Context context) {
        this(context, null);
    }

    public AudioTrackSelectionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.audio_track_selection_layout, this, true);
        // The list is read once, at construction. The adapter keeps this same reference and reads
        // its size and items whenever the RecyclerView asks for them.
        audioTracks = IPTV.getData().mAudioTracks;

        buttonsRecyclerView = findViewById(R.id.audio_track_recycler_view);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        buttonsRecyclerView.setLayoutManager(layoutManager);
        // The span count here matches the layout manager's 2 columns, so the decoration computes
        // the same column for each position. Spacing is 5 pixels and the outer edges get no inset.
        buttonsRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 5, false));

        audioTrackAdapter = new AudioTrackRVAdapter(this::onAudioTrackSelected, audioTracks, !App.isPhone());
        buttonsRecyclerView.setAdapter(audioTrackAdapter);
    }

    private void onAudioTrackSelected(AudioTrack track) {
        onAudioTrackSelectedListener.onAudioTrackSelected(track);
    }

    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int spanCount;
        private final int spacing;
        private final boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        /**
         * Splits the spacing so that each column gets the same total horizontal inset, using
         * integer division. With spanCount 2, spacing 5 and no edge, column 0 gets left 0 and
         * right 5 - 5/2 = 3, and column 1 gets left 5/2 = 2 and right 5 - 10/2 = 0. The gap
         * between the columns is then 3 + 2 = 5, and the outer sides get nothing.
         */
        @Override public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                             @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            // With edges and the same numbers, column 0 gets left 5 and right 2, and column 1 gets
            // left 3 and right 5. The first row also gets a top inset, and every item gets a
            // bottom inset.
            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Without edges, only rows after the first get a top inset, so spacing appears
                // between rows but not above the first row.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    private static class AudioTrackRVAdapter extends RecyclerView.Adapter<AudioTrackRVAdapter.AudioTrackViewHolder> {

        public static class AudioTrackViewHolder extends RecyclerView.ViewHolder {
            public Button button;

            public AudioTrackViewHolder(Button button) {
                super(button);
                this.button = button;
            }
        }

        private final OnAudioTrackSelectedListener onAudioTrackSelectedListener;
        private final List<AudioTrack> audioTracks;
        private final boolean isFocusable;

        public AudioTrackRVAdapter(OnAudioTrackSelectedListener onAudioTrackSelectedListener, List<AudioTrack> audioTracks, boolean isFocusable) {
            this.onAudioTrackSelectedListener = onAudioTrackSelectedListener;
            this.audioTracks = audioTracks;
            this.isFocusable = isFocusable;
        }

        @NonNull
        @Override
        public AudioTrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The root of the button layout must be a Button, because it is cast directly. The
            // fixed 200 by 65 size is in pixels and replaces whatever size the layout file gave.
            Button button = (Button) LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_track_button, parent, false);
            button.setFocusableInTouchMode(isFocusable);
            button.setLayoutParams(new ViewGroup.LayoutParams(200, 65));
            return new AudioTrackViewHolder(button);
        }

        @Override
        public void onBindViewHolder(@NonNull AudioTrackViewHolder holder, int position) {
            AudioTrack track = audioTracks.get(position);
            holder.button.setText(track.getName());
            // The handler captures the track at this position and is set again on each bind, so a
            // recycled button reports the track it currently shows.
            holder.button.setOnClickListener(v -> onAudioTrackSelectedListener.onAudioTrackSelected(track));
        }

        @Override
        public int getItemCount() {
            return audioTracks.size();
        }
    }
}
