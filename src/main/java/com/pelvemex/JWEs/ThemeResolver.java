/*
 * Works with themes in three steps. resolveThemeResource finds the theme an attribute points to,
 * getThemeValue layers it over the context's theme in a new Theme, and toColor reads
 * textColorPrimary from the result.
 */
package com.pelvemex.JWEs;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Finds a theme named by an attribute of the current theme (such as R.attr.toolbar_theme) and the
 * text colour that theme gives.
 */
public class ThemeResolver {

	/**
	 * The resource the attribute points to in the context's theme, or 0 when the theme does not
	 * set it.
	 */
	public static int resolveThemeResource(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so an attribute that refers to another attribute is followed to the
		// final resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * The context's theme with the given theme (usually an overlay) applied over it.
	 */
	public static Resources.Theme getThemeValue(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		// force is true, so the applied style replaces values that the copied theme already sets.
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/**
	 * The theme's primary text colour (the default colour of a colour state list).
	 */
	public static int toColor(Resources.Theme theme) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// -1 is returned when the theme has no such colour, and read as a colour it is opaque
		// white. The array must not be used after recycle().
		int color = values.getColor(0, -1);
		values.recycle();
		return color;
	}
}
