// Stand-in for the support library's MenuItemCompat; hands its work to android.view.MenuItem.
// The refresh spinner is the item's collapsible action view (in the menu XML: actionViewClass
// android.widget.ProgressBar, showAsAction with collapseActionView).
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    /** Hides the item's action view (the refresh spinner stops). */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }

    /** Shows the item's action view (the refresh spinner runs). */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
