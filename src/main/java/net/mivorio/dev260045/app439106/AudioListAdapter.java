/*
 * Binds a playlist to RecyclerView rows and forwards row taps and long presses to the screen as
 * positions. The playlist can be swapped or be null, which shows an empty list. Each bind reads
 * the current index and player state that AudioService mirrors into the playlist, and the shared
 * cache's record. Rows therefore change only when the screen asks the adapter to refresh.
 */
package net.mivorio.dev260045.app439106;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's items in a screen's row layout: each row shows the item's title and whether
 * it is playing or paused, downloading or cached. A tap goes to the item click listener, a long
 * press builds the row's context menu through the context menu listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, as nothing tells which rows differ.
        notifyDataSetChanged();
    }

    /**
     * The item at the position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout parameters.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item gives a blank row rather than an exception.
        holder.title.setText(item != null ? item.title : "");
        holder.state.setText(item != null ? stateText(position, item) : "");
    }

    /**
     * Playback state comes from the playlist, whose current item the audio service plays; the
     * download state comes from the shared cache's record of the item.
     */
    private String stateText(int position, AudioItem item) {
        if (playlist.isCurrent(position)) {
            // Preparing counts as playing, so a row shows it as soon as a track is chosen; a
            // Stopped current row falls through to its download state.
            if (playlist.playerState == AudioService.PlaybackState.Playing
                    || playlist.playerState == AudioService.PlaybackState.Preparing) {
                return context.getString(R.string.row_state_playing);
            }
            if (playlist.playerState == AudioService.PlaybackState.Paused) {
                return context.getString(R.string.row_state_paused);
            }
        }
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SHARED_CACHE_FILE);
        // When the shared cache is not published yet, or has no record for the uri, no download
        // state is shown.
        if (cache == null || !cache.contains(item.uri)) {
            return "";
        }
        CacheItem cacheItem = cache.getItem(item.uri);
        // Both waiting and running downloads read as downloading; any other state, such as
        // DOWNLOADED, shows cached only when the record's cached flag is set.
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            return context.getString(R.string.row_state_downloading);
        }
        return cacheItem.cached ? context.getString(R.string.row_state_cached) : "";
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView state;

        RowHolder(View row) {
            super(row);
            // The row layout passed in must contain views with these two ids, or binding would
            // fail on a null view.
            title = (TextView) row.findViewById(R.id.row_title);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) for a row being removed; that
            // value reaches the listener as is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
