/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.TalleLor.djmananaoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

            final Audio575847 activity;

            TrackInfoErrorRunnable(Audio575847 activity) {
                this.activity = activity;
            }

            @Override
            public final void run() {
                activity.removeDialog(3);
                Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
        }
