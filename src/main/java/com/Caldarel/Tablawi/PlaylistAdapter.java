package com.Caldarel.Tablawi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist as rows of title and description, with the current track in bold. A tap plays
 * the row's track; a long press opens the row's context menu, filled by the menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Called when a row is tapped, with the row's position.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    /**
     * Called while a row's context menu is being created, to add its entries.
     */
    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if ((position != RecyclerView.NO_POSITION) && (clickListener != null)) {
                    clickListener.onTrackClick(position);
                }
            }
        });
        // Setting this listener makes the row long-clickable. A long press then shows the context
        // menu through the activity's window, so a selection reaches onContextItemSelected.
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if ((position != RecyclerView.NO_POSITION) && (contextMenuListener != null)) {
                    contextMenuListener.onCreateTrackContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText((item != null) ? item.title : "");
        holder.description.setText((item != null) ? item.description : "");
        boolean current = (playlist.getCurrentIndex() == position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    /**
     * The two text views of a row.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            description = view.findViewById(android.R.id.text2);
        }
    }
}
