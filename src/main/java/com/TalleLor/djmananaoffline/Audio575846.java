/*
 * Supplies AudioActivity with the per-screen values of one playlist screen: the resource ids of
 * its title, track arrays and row layout, its playlist and cache file names, its asset folder, and
 * the static calls of Audio575846_PlaylistManager. It also creates the four track-info helpers,
 * each bound to this activity and, where needed, to one item. The static methods at the top let
 * those helpers reset the shared track-info state held in AudioActivity's package-private fields.
 * AudioActivity calls the overrides from onCreate, its lifecycle callbacks, its menus and its
 * playlist manager broadcasts.
 */
package com.TalleLor.djmananaoffline;

import android.content.Intent;

public class Audio575846 extends AudioActivity
{
   //**********************************************************************************************
   //
   // Members the track-info helpers Audio575846_* call
   //
   //**********************************************************************************************

   static void showTrackInfo(Audio575846 activity, AudioItem item, TrackResult result)
   {
      // Delegates to the instance method in AudioActivity, which clears the pending request and
      // posts the dialog update to the UI handler.
      activity.showTrackInfo(item, result);
   }

   // The request has finished: the task is dropped.
   static void clearTrackInfoTask(Audio575846 activity)
   {
      // With infoTask null again, the manager receivers may reopen the progress dialog for a later
      // pending item, because they check for a null task.
      activity.infoTask = null;
   }

   // The dialog shows new text, so it opens at the top.
   static void resetTrackInfoScroll(Audio575846 activity)
   {
      activity.trackInfoScrollY = 0;
   }

   // The item has been answered, so a recreated screen does not fetch it again.
   static void clearPendingInfoItem(Audio575846 activity)
   {
      activity.pendingInfoItem = null;
   }

   //**********************************************************************************************

   @Override
   protected int getTitleResId()
   {
      return R.string.Audio575846_activity_title;
   }

   @Override
   protected int getTrackFilesResId()
   {
      // Must stay index-aligned with the titles, descriptions and types arrays, because
      // AudioActivity passes all four together to the expander and to the manager.
      return R.array.Audio575846_track_files;
   }

   @Override
   protected int getTrackTitlesResId()
   {
      return R.array.Audio575846_track_titles;
   }

   @Override
   protected int getTrackDescriptionsResId()
   {
      return R.array.Audio575846_track_descriptions;
   }

   @Override
   protected int getTrackTypesResId()
   {
      return R.array.Audio575846_track_types;
   }

   @Override
   protected int getRowLayoutResId()
   {
      return R.layout.audio_list_row_audio575846;
   }

   @Override
   protected String getPlaylistFileName()
   {
      // Sent as the FILENAME extra with every load, save and expand request to the manager.
      return "Audio575846_playlist.json";
   }

   @Override
   protected String getCacheFileName()
   {
      // Merged into the shared audio_cache.dat when the cache service connects.
      return "Audio575846_cache.dat";
   }

   @Override
   protected String getAssetFolder()
   {
      // Used as the expander path both in onCreate and in expandPlaylist, so both builds refer to
      // the same folder.
      return "Audio575846/playlist_1016404_417767_575846";
   }

   @Override
   protected Class<?> getPlaylistManagerClass()
   {
      return Audio575846_PlaylistManager.class;
   }

   @Override
   protected String getPlaylistManagerPrefix()
   {
      // Prefix of the manager's actions and broadcasts. PlaylistManagerReceiver filters on it, so
      // it must match the manager's own prefix.
      return Audio575846_PlaylistManager.getActionPrefix();
   }

   @Override
   protected Intent createPlaylistLoadIntent(String fileName)
   {
      return Audio575846_PlaylistManager.createLoadIntent(this, fileName);
   }

   @Override
   protected PlaylistStatus readPlaylistStatus()
   {
      return Audio575846_PlaylistManager.readStatus(this);
   }

   @Override
   protected boolean isPlaylistExpanding()
   {
      return Audio575846_PlaylistManager.isExpanding(this);
   }

   @Override
   protected boolean isPlaylistLoadingOrExpanding()
   {
      return Audio575846_PlaylistManager.isLoadingOrExpanding(this);
   }

   @Override
   protected boolean isPlaylistSavingOrExpanding()
   {
      return Audio575846_PlaylistManager.isSavingOrExpanding(this);
   }

   @Override
   protected Playlist getManagerPlaylist()
   {
      return Audio575846_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   protected void setManagerPlaylist(Playlist playlist)
   {
      Audio575846_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   protected MetadataFetchTask.DownloadListener createStreamInfoListener(AudioItem item)
   {
      // Used for live-stream items when onPrepareDialog starts a MetadataFetchTask.
      return new Audio575846_DownloadListener(this, item);
   }

   @Override
   protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
   {
      // Used for asset and other non-stream items, with AssetMetadataTask or FileTrackInfoTask.
      return new Audio575846_TrackInfoCallback(this, item);
   }

   @Override
   protected Runnable createTrackInfoFallback(AudioItem item)
   {
      // Posted to the UI handler when the asset file cannot be opened.
      return new Audio575846_ResetTask(this, item);
   }

   @Override
   protected Runnable createTrackInfoError()
   {
      // Posted when the progress dialog is prepared with no pending item.
      return new Audio575846_ErrorToast(this);
   }
}
