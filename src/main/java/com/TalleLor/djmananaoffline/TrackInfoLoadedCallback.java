/*
 * Takes fetched TrackInfo for an AudioItem, fills the activity's track fields and shows dialog 2;
 * title and description always come from the item itself. Unlike ShowTrackInfoRunnable, it clears
 * the pending info item only after resetting the scroll.
 */
package com.TalleLor.djmananaoffline;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

            final Audio575847 activity;
            final AudioItem item;

            TrackInfoLoadedCallback(Audio575847 activity, AudioItem item) {
                this.activity = activity;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(TrackInfo trackinfo) {
                activity.removeDialog(3);
                Audio575847.clearTrackInfoTask(activity);
                activity.trackTitle = item.title;
                // A null result still shows the dialog: artist, album and year become empty
                // strings rather than null, as when no lookup is made.
                if(trackinfo != null) {
                    activity.trackArtist = trackinfo.artist;
                    activity.trackAlbum = trackinfo.album;
                    activity.trackYear = trackinfo.year;
                } else {
                    activity.trackArtist = "";
                    activity.trackAlbum = "";
                    activity.trackYear = "";
                }
                activity.trackShoutcast = "";
                activity.trackDescription = item.description;
                Audio575847.resetTrackInfoScroll(activity);
                activity.showingTrackInfo = true;
                Audio575847.clearPendingInfoItem(activity);
                activity.showDialog(2);
            }
        }
