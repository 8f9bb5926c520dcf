/*
 * Shows a playlist in a RecyclerView. Each row is inflated from the given layout, and its
 * title_text gets the track title, in bold and activated for the current track. Taps and
 * long-press menus are passed on with the row's adapter position. setPlaylist swaps the list and
 * redraws every row, and with no playlist the list is empty.
 */
package com.fennodex.lagulawasindonesia;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each track's title, the current one in bold. A tap plays the
 * track; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position is out of range.
     */
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View row = inflater.inflate(rowLayout, parent, false);
        // An anonymous subclass, because RecyclerView.ViewHolder is abstract and these rows need
        // no fields of their own.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) { };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position at tap time rather than at creation, because one holder is
                // reused for other rows. While the list is changing, it can be
                // RecyclerView.NO_POSITION (-1), and the listener receives that value unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // Uses the same tap-time position lookup for the long-press menu.
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Needs a playlist: without one getItemCount is 0, so no row is bound.
        final AudioItem item = playlist.getItem(position);
        final TextView title = (TextView) holder.itemView.findViewById(R.id.title_text);
        title.setText(item.title);
        final boolean current = playlist.isCurrentIndex(position);
        // Set on every bind, so a reused row does not keep the bold of the track it showed before.
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Activated state lets the row layout's state drawables mark the current track.
        holder.itemView.setActivated(current);
    }
}
