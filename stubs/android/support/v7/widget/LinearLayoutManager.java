// Stand-in for the support library's LinearLayoutManager: a vertical list; its positions are those of the
// RecyclerView stand-in's android.widget.ListView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** The first row shown whole, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null)
            return RecyclerView.NO_POSITION;
        ListView list = recyclerView.list;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The bounds are 0 and the list's height, ignoring padding, which the library leaves
            // out when clipToPadding is set.
            if (row.getTop() >= 0 && row.getBottom() <= list.getHeight())
                return list.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null)
            recyclerView.list.setSelection(position);
    }
}
