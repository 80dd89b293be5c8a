// Stand-in for the support library's RecyclerView: the rows are shown by a platform android.widget.ListView,
// which creates a row through the adapter's onCreateViewHolder, binds it through onBindViewHolder and
// re-binds recycled rows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    final ListView list;
    private Adapter<?> adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        list = new ListView(context);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        list.setAdapter(adapter == null ? null : new Rows<>(adapter));
    }

    /** A size hint only: the list keeps its own size whatever its rows. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        // A null layout throws here, and the old manager keeps its reference; the library accepts
        // null and detaches the old manager.
        layout.recyclerView = this;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        private BaseAdapter rows;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Re-binds the rows on screen and shows added or removed ones. */
        public final void notifyDataSetChanged() {
            if (rows != null)
                rows.notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null)
                throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    /** The list's rows, made and bound by the RecyclerView adapter. */
    private static final class Rows<VH extends ViewHolder> extends BaseAdapter {

        private final Adapter<VH> adapter;
        private final Map<View, VH> holders = new HashMap<>();

        Rows(Adapter<VH> adapter) {
            this.adapter = adapter;
            // Only the last RecyclerView given this adapter hears notifyDataSetChanged; the
            // library notifies every RecyclerView the adapter is set on.
            adapter.rows = this;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                // The view type is always 0: the library passes getItemViewType(position), which
                // this Adapter lacks.
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
