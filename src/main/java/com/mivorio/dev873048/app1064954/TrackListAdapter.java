/*
 * Binds a Playlist's items to RecyclerView rows and passes taps and long presses back as adapter
 * positions. Every bind reads the playlist held at that moment, so setPlaylist is the way to swap
 * in another list object. The row's LED is chosen from the playlist's current index and its
 * playerState. Each TrackHolder registers itself as both click and context-menu listener on its
 * own row, and forwards the row's position to the two listeners handed to the constructor.
 */
package com.mivorio.dev873048.app1064954;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, each row with its title and description. The current track's LED
 * shows whether it plays or is paused. A tap selects a track; a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it must hold row_title, row_description and row_indicator, or
     * the holder's fields are null and binding fails when it sets their content.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public TrackListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new list may differ from the old one in size and order.
        notifyDataSetChanged();
    }

    /** The track at the position, or null. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist shows an empty list instead of failing.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Positions come from getItemCount, which is 0 without a playlist, so playlist is set
        // whenever a row is bound.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // A null or empty description hides its view with GONE, so the row does not keep the
        // height of a blank line.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(hasDescription ? item.description : "");
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // 0 clears the image, so a recycled row that earlier showed the current track loses its
        // LED.
        int led = 0;
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
            case Playing:
            // Preparing shows the playing LED too, so the row lights up before sound starts.
            case Preparing:
                led = R.drawable.led_playing;
                break;
            case Paused:
                led = R.drawable.led_paused;
                break;
            default:
                break;
            }
        }
        holder.indicator.setImageResource(led);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            indicator = (ImageView) row.findViewById(R.id.row_indicator);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position now, which is RecyclerView.NO_POSITION
            // (-1) while the holder's data is being changed; that value is passed on as it is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
