/*
 * Binds a Playlist to RecyclerView rows: the row count and each title come from the playlist, and
 * a row is marked activated when the playlist reports its position as current. Each row's holder
 * hands taps and context-menu creation to the two listeners as an adapter position, and the
 * listeners look up the track themselves. With no playlist the list is empty, and setPlaylist
 * swaps the data and rebinds every row.
 */
package com.mivorio.dev914653.app1066587;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title, and the current track's row is
 * activated. A tap plays the track; a long press opens the track's context menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onTrackClicked(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must hold a TextView with id title_text, which
     * the holder casts on creation.
     */
    private final int rowLayout;
    private Playlist playlist;

    public TrackAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                        Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public Object getItem(int position) {
        // Null when no playlist is set; otherwise whatever the playlist returns for the position.
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No per-row diff is computed, so every visible row is rebound, including its activated
        // state.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false: the parent only supplies layout params, and RecyclerView attaches
        // the row itself.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        holder.title.setText(playlist.getItem(position).title);
        // Set on every bind, on or off, because a recycled row may still carry a previous track's
        // activation.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at tap time rather than stored at bind time, so it follows rows
            // that have moved since binding.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
