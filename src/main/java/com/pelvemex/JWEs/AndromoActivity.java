/*
 * A template activity that subclasses complete through abstract hooks, while the base keeps the
 * lifecycle order. onCreate sets the layout first so that the toolbar can be found. onPostCreate
 * then reads the toolbar's colour, and onRestart starts deferred ad loading. Up navigation matches
 * the running class's name against the parent names and asks the package manager whether that
 * screen exists. It then opens the parent with CLEAR_TOP and finishes this screen.
 */
package com.pelvemex.JWEs;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the subclass's layout (setContentView()) and installs
 * its toolbar as the action bar, with an Up arrow when the parent screen is reachable; Up then
 * opens that parent. Once the subclass has built its views, onToolbarSwatchReady hands it the
 * toolbar's colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Keeps no state of its own; it only queries the theme of the context it is given.
	 */
	public static class ActivityHelper {

		/**
		 * True when the context's theme belongs to the named family (such as "material"): its
		 * widget styles carry the family's name, as in Widget.Material.Button.
		 */
		public boolean isReachable(Context context, String theme) {
			TypedValue style = new TypedValue();
			// Resolves the theme's buttonStyle and reads the style's resource entry name, and a
			// failed resolve or resource id 0 returns false before getResourceEntryName runs.
			// Example: theme "material" and entry Widget.Material.Button give true, because
			// ".material." appears in the lowercased name. Locale.US keeps the lowercasing
			// independent of the device language.
			return context.getTheme().resolveAttribute(android.R.attr.buttonStyle, style, true) && style.resourceId != 0
					&& context.getResources().getResourceEntryName(style.resourceId).toLowerCase(Locale.US)
							.contains("." + theme.toLowerCase(Locale.US) + ".");
		}
	}

	/** Sets the screen's layout; called by onCreate before the subclass looks up its views. */
	protected abstract void setContentView();

	/** Whether the screen colours the window itself; the base leaves the window as the theme has it. */
	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	/** Whether Up is offered, leading to the parent named in getParentClassNamesArray. */
	protected abstract boolean isParentReachable();

	/**
	 * Class names of the app's parent screens. A screen's parent is the one whose class name
	 * begins its own, as Podcast32296 begins Podcast32296_Episode.
	 */
	public abstract String[] getParentClassNamesArray();

	/** Whether R.id.toolbar of the layout becomes the action bar. */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the subclass's views exist: color is the toolbar's background colour, textColor
	 * its text colour; -1 means not known.
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/** Called when ads deferred while the screen was away may load, i.e. when it comes back. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, because the toolbar only exists once the subclass's layout
		// is set.
		setContentView();
		View toolbar = findViewById(R.id.toolbar);
		// instanceof also rejects a missing view (null) and any non-Toolbar view under that id, so
		// such a layout keeps the theme's own action bar.
		if (isToolbarEnabled() && toolbar instanceof Toolbar) {
			setSupportActionBar((Toolbar) toolbar);
			// The arrow shows only when the screen allows Up and a parent class actually resolves,
			// so Up always has a target.
			getActionBar().setDisplayHomeAsUpEnabled(isParentReachable() && getParentIntent() != null);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		View toolbar = findViewById(R.id.toolbar);
		// Runs after onCreate and the subclass's work. Only a plain ColorDrawable background
		// yields a colour, and any other drawable or a missing toolbar reports -1.
		Drawable background = toolbar != null ? toolbar.getBackground() : null;
		// The text colour is always passed as -1 from here.
		onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		onDelayedAdLoad();
	}

	public void setToolbarTitle(int resId) {
		// The window title always changes, but the action bar's title changes only when an action
		// bar exists.
		setTitle(resId);
		if (getActionBar() != null) {
			getActionBar().setTitle(resId);
		}
	}

	/**
	 * Ends onCreateOptionsMenu(Menu) after the subclass has inflated its items; the menu is shown
	 * when show is true.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// Returns false whenever show is false, which hides the menu even if the subclass inflated
		// items.
		return super.onCreateOptionsMenu(menu) && show;
	}

	/** The parent screen of getParentClassNamesArray that the app declares, or null for none. */
	private Intent getParentIntent() {
		String name = getClass().getName();
		for (String parent : getParentClassNamesArray()) {
			// setClassName with this context uses the app's own package, so each entry must be a
			// full class name.
			Intent intent = new Intent().setClassName(this, parent);
			// Example: Podcast32296_Episode starts with Podcast32296, so that entry is returned if
			// it resolves. A screen is never its own parent, and the first match in array order
			// wins.
			if (!parent.equals(name) && name.startsWith(parent) && getPackageManager().resolveActivity(intent, 0) != null) {
				return intent;
			}
		}
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home (Up) item with Up allowed is handled here; any other item, or Up without a
		// resolvable parent, goes to the default handling below.
		Intent parent = (item.getItemId() == android.R.id.home && isParentReachable()) ? getParentIntent() : null;
		if (parent != null) {
			// CLEAR_TOP brings back a parent already in the task by closing the screens above it.
			// finish then removes this screen, so Back does not return to it.
			startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
