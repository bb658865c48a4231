/*
 * Binds a Playlist's tracks to the two-line rows of a RecyclerView. Each holder records the
 * position it was last bound to, and the click and context-menu listeners set once in
 * onCreateViewHolder read that position when they fire. The title gets a mark from the playlist's
 * current index and playback state. The subtitle shows a cache status from the CacheObserver, or
 * else the track's duration. Setting a new playlist or observer redraws every row.
 */
package com.pritafen.pianomusic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: the title, marked while it is the track playing or paused, and the
 * cache status or else the duration. A row's click goes to the listener, its long press builds
 * the context menu through the callbacks, when they implement PlaylistListeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface AdapterCallbacks {
    }

    public interface AdapterListener {
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        int position;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            subtitle = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }

    private final Context context;
    private final AdapterCallbacks callbacks;
    private final AdapterListener listener;
    private Playlist playlist;
    private CacheObserver cacheObserver;

    public PlaylistAdapter(Context context, AdapterCallbacks callbacks, AdapterListener listener,
                           Playlist playlist, AudioCacheService cacheService) {
        this.context = context;
        this.callbacks = callbacks;
        this.listener = listener;
        this.playlist = playlist;
        // The cache service is kept as the observer that each row's subtitle asks for its track's
        // status.
        this.cacheObserver = cacheService;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheService cacheService) {
        setCacheObserver(cacheService);
    }

    /** Null hides the cache statuses. */
    public void setCacheObserver(CacheObserver cacheObserver) {
        this.cacheObserver = cacheObserver;
        notifyDataSetChanged();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener only gets clicks when it implements ItemClickListener; otherwise a
                // click does nothing. The index comes from the holder's last bind, so it follows
                // recycling.
                if (listener instanceof PlaylistListeners.ItemClickListener) {
                    ((PlaylistListeners.ItemClickListener) listener).onItemClick(holder.position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // The long press follows the same rule: callbacks that are not a
                // ContextMenuListener add nothing to the menu.
                if (callbacks instanceof PlaylistListeners.ContextMenuListener) {
                    ((PlaylistListeners.ContextMenuListener) callbacks).onCreateItemContextMenu(menu, holder.position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Stored so that the listeners, created once per holder, report the row this holder shows
        // now.
        holder.position = position;
        AudioItem item = getItem(position);
        String mark = "";
        // Only the current track is marked, with one mark while playing and another while paused.
        // A stopped playlist marks no row.
        if (playlist.getCurrentIndex() == position) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                mark = "\u25B6 ";
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                mark = "\u2016 ";
            }
        }
        holder.title.setText(mark + item.title);
        CacheItem.CacheStatus status = cacheObserver != null ? cacheObserver.getStatus(item.uri) : CacheItem.CacheStatus.NONE;
        // Any status other than NONE, READY and STOPPED is shown as its label. For those three,
        // and when there is no observer, the subtitle is the formatted duration, or empty for a
        // duration of 0 or less.
        if (status != CacheItem.CacheStatus.NONE && status != CacheItem.CacheStatus.READY && status != CacheItem.CacheStatus.STOPPED) {
            holder.subtitle.setText(status.getLabel(context));
        } else {
            holder.subtitle.setText(item.durationSeconds > 0 ? TimeFormatter.formatDuration(item.durationSeconds) : "");
        }
    }
}
