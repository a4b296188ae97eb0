/*
 * Gives the app's label as the fallback now-playing text, either as a resource id or as resolved
 * text.
 */
package com.TalleLor.djmananaoffline;

import android.content.Context;

/**
 * The text shown and shared when no track title is at hand: the app's name.
 */
final class NowPlayingText {
    private NowPlayingText() {
    }

    /** The string resource of the app's label, or 0 when the label is not a resource. */
    static int getDefaultId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    static String getText(Context context, int id) {
        if (id != 0) {
            return context.getString(id);
        }
        // With id 0, the label is loaded from the package manager instead, so a literal label
        // still gives text.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
