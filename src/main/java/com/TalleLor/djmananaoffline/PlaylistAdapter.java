/*
 * Binds a Playlist to a RecyclerView, with one row per track. Each TrackViewHolder forwards taps
 * and context-menu requests, together with its adapter position, to the listeners given at
 * construction. setPlaylist and changes to the playlist's current index or playbackState do not
 * refresh rows, so the caller has to notify the adapter.
 */
package com.TalleLor.djmananaoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks by title, marking the current one with the playlist's playback state.
 * Rows come from the screen's row layout, which holds android:id/text1 for the title and
 * android:id/icon for the mark.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist,
                           int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list without notifying, so rows stay stale until the caller notifies the
        // adapter.
        this.playlist = playlist;
    }

    /**
     * Null when the position is outside the playlist.
     */
    public AudioItem getItem(int position) {
        // Returns null when there is no playlist or when the position is out of range.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder never runs while playlist is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        if (playlist.isCurrentIndex(position)) {
            // Paused shows pause; a stopped current track shows play, dimmed.
            AudioService.PlaybackState state = playlist.playbackState;
            holder.mark.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.mark.setAlpha(state == AudioService.PlaybackState.Stopped ? 0.4f : 1f);
            holder.mark.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the mark's space, so titles in every row stay aligned.
            holder.mark.setVisibility(View.INVISIBLE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView mark;

        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(android.R.id.text1);
            mark = row.findViewById(android.R.id.icon);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a layout is pending,
            // and the listener gets that value as is.
            trackClickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
