/*
 * Binds the episodes of a Playlist to RecyclerView rows, reading each row's status and saved
 * position from an AudioCache. Swapping the playlist or the cache redraws every row. Click and
 * context-menu listeners are attached once per row view and read the index the row was last bound
 * to, so a recycled row reports its current episode.
 */
package com.pelvemex.JWEs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of an episode list: each shows the episode's title, its date, its cache status and the
 * saved play position when it has one. A tap reports the row's index to the click listener; a
 * long press lets the screen build the row's context menu.
 */
public class EpisodeListAdapter extends RecyclerView.Adapter<EpisodeListAdapter.RowHolder> {

    public interface EpisodeClickListener {
        void onEpisodeSelected(int index);
    }

    public interface ContextMenuBuilder {
        void onBuildContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    /**
     * Called without a null check on tap and long press, so both this and menuBuilder must be
     * given.
     */
    private final EpisodeClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCache cache;

    public EpisodeListAdapter(Context context, EpisodeClickListener clickListener, ContextMenuBuilder menuBuilder,
                              Playlist playlist, AudioCache cache, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The cache the rows read their status from; null shows no status. */
    public void setCacheSource(AudioCache cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        // Playlist.getItem gives null for an index out of range, so no index here throws.
        return playlist == null ? null : playlist.getItem(index);
    }

    @Override
    public int getItemCount() {
        // No playlist means no rows.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView adds the row itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.index rather than a captured position: the listener outlives each
                // bind, and every bind updates the index.
                clickListener.onEpisodeSelected(holder.index);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuBuilder.onBuildContextMenu(menu, holder.index);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int index) {
        // Set first so that the listeners report this row's new episode.
        holder.index = index;
        AudioItem item = getItem(index);
        holder.title.setText(item == null ? "" : item.title);
        // DateParser gives null for text that is not an RFC-822 date.
        Date date = item == null ? null : DateParser.parse(item.date);
        // A parsed date shows as the device locale's abbreviated date; otherwise the raw text
        // shows, and nothing when there is no item or no date.
        holder.date.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item == null || item.date == null ? "" : item.date);
        String status = "";
        if (cache != null && item != null) {
            int position = cache.getProgress(item.uri);
            // E.g. status NONE with position 90000 gives "" plus two spaces plus the formatted
            // time, and the trim below leaves only the time; with no position the label stands
            // alone.
            status = cache.getStatus(item.uri).getLabel(context)
                    + (position > 0 ? "  " + TimeFormat.formatTime(position) : "");
        }
        holder.status.setText(status.trim());
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView status;
        /**
         * NO_POSITION until the first bind.
         */
        int index = RecyclerView.NO_POSITION;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.episode_title);
            date = (TextView) row.findViewById(R.id.episode_date);
            status = (TextView) row.findViewById(R.id.episode_status);
        }
    }
}
