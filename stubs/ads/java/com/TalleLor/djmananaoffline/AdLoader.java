// Stand-in for the ad service: the app ships without an ad network, so no ad is shown.
package com.TalleLor.djmananaoffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad loader the screens call. It shows no ad: the ad slot is hidden, and there is
 * nothing to refresh.
 */
final class AdLoader {
    private AdLoader() {
    }

    /** adLayout may be null when the screen has no ad slot. */
    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
