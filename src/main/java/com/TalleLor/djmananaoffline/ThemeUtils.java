/*
 * Static helpers for theme values. getThemeContext lays an overlay over a context, and the colour
 * getters read through obtainStyledAttributes on whatever context they get, so the overlay's
 * values take precedence. Throughout, 0 stands for "not set".
 */
package com.TalleLor.djmananaoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours from the activity's theme and from theme overlays such as the one the
 * toolbar_theme attribute names.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, or 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme laid over its own. */
    static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The colour a theme attribute resolves to, or 0 when it is not set. */
    static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        int color = array.getColor(0, 0);
        // The TypedArray must be recycled after use. The colour is read first because it cannot be
        // read once the array is recycled.
        array.recycle();
        return color;
    }

    /** The theme's primary text colour, used for titles and active controls. */
    static int getTitleColor(Context themeContext) {
        return resolveColor(themeContext, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour for inactive controls, or activeColor when it has none. */
    static int getInactiveColor(Context themeContext, int activeColor) {
        int color = resolveColor(themeContext, android.R.attr.textColorSecondary);
        // A theme colour that is really transparent black also reads as 0, so it falls back to
        // activeColor too.
        return color != 0 ? color : activeColor;
    }
}
