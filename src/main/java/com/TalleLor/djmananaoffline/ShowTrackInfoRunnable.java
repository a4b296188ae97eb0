/*
 * Fills the activity's track fields from an AudioItem alone, using its title and description and
 * setting artist, album, year and shoutcast to empty strings. Before that it removes dialog 3 and
 * clears the pending info task and item; it then resets the scroll and sets showingTrackInfo
 * before showing dialog 2.
 */
package com.TalleLor.djmananaoffline;

final class ShowTrackInfoRunnable implements Runnable {

            final Audio575847 activity;
            final AudioItem item;

            ShowTrackInfoRunnable(Audio575847 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void run() {
                activity.removeDialog(3);
                Audio575847.clearTrackInfoTask(activity);
                Audio575847.clearPendingInfoItem(activity);
                activity.trackTitle = item.title;
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackYear = "";
                activity.trackShoutcast = "";
                activity.trackDescription = item.description;
                Audio575847.resetTrackInfoScroll(activity);
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        }
