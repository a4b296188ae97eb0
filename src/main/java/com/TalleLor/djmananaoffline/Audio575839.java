/*
 * Playlist screen whose behaviour lives in AudioActivity; this class only supplies its own
 * resources, file names and asset folder. It routes all playlist state through the static members
 * of Audio575839_PlaylistManager and builds the Audio575839_* helpers that answer track-info and
 * stream-info requests. Those helpers reach the screen's fields through the static methods below,
 * each taking the activity explicitly.
 */
package com.TalleLor.djmananaoffline;

import android.content.Intent;

public class Audio575839 extends AudioActivity
{
   //**********************************************************************************************
   //
   // Members the track-info helpers Audio575839_* call
   //
   //**********************************************************************************************

   static void showTrackInfo(Audio575839 activity, AudioItem item, TrackResult result)
   {
      // Forwards to the instance showTrackInfo, so a DownloadListener can hand over the item it
      // captured together with the fetched result.
      activity.showTrackInfo(item, result);
   }

   // The request has finished: the task is dropped.
   static void clearTrackInfoTask(Audio575839 activity)
   {
      activity.infoTask = null;
   }

   // The dialog shows new text, so it opens at the top.
   static void resetTrackInfoScroll(Audio575839 activity)
   {
      activity.trackInfoScrollY = 0;
   }

   // The item has been answered, so a recreated screen does not fetch it again.
   static void clearPendingInfoItem(Audio575839 activity)
   {
      activity.pendingInfoItem = null;
   }

   //**********************************************************************************************

   @Override
   protected int getTitleResId()
   {
      return R.string.Audio575839_activity_title;
   }

   @Override
   protected int getTrackFilesResId()
   {
      return R.array.Audio575839_track_files;
   }

   @Override
   protected int getTrackTitlesResId()
   {
      return R.array.Audio575839_track_titles;
   }

   @Override
   protected int getTrackDescriptionsResId()
   {
      return R.array.Audio575839_track_descriptions;
   }

   @Override
   protected int getTrackTypesResId()
   {
      return R.array.Audio575839_track_types;
   }

   @Override
   protected int getRowLayoutResId()
   {
      return R.layout.audio_list_row_audio575839;
   }

   @Override
   protected String getPlaylistFileName()
   {
      // The playlist and cache file names carry this screen's name, so each screen keeps its own
      // files.
      return "Audio575839_playlist.json";
   }

   @Override
   protected String getCacheFileName()
   {
      return "Audio575839_cache.dat";
   }

   @Override
   protected String getAssetFolder()
   {
      return "Audio575839/playlist_1016404_417767_575839";
   }

   @Override
   protected Class<?> getPlaylistManagerClass()
   {
      return Audio575839_PlaylistManager.class;
   }

   @Override
   protected String getPlaylistManagerPrefix()
   {
      // The action prefix comes from the manager, so the screen and its manager use the same
      // value.
      return Audio575839_PlaylistManager.getActionPrefix();
   }

   @Override
   protected Intent createPlaylistLoadIntent(String fileName)
   {
      return Audio575839_PlaylistManager.createLoadIntent(this, fileName);
   }

   @Override
   protected PlaylistStatus readPlaylistStatus()
   {
      return Audio575839_PlaylistManager.readStatus(this);
   }

   /**
    * These status checks ask the manager, passing this screen, rather than keeping any state in
    * the activity.
    */
   @Override
   protected boolean isPlaylistExpanding()
   {
      return Audio575839_PlaylistManager.isExpanding(this);
   }

   @Override
   protected boolean isPlaylistLoadingOrExpanding()
   {
      return Audio575839_PlaylistManager.isLoadingOrExpanding(this);
   }

   @Override
   protected boolean isPlaylistSavingOrExpanding()
   {
      return Audio575839_PlaylistManager.isSavingOrExpanding(this);
   }

   @Override
   protected Playlist getManagerPlaylist()
   {
      // The current playlist is read from and written to the manager through static calls, not
      // stored in the activity.
      return Audio575839_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   protected void setManagerPlaylist(Playlist playlist)
   {
      Audio575839_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   protected MetadataFetchTask.DownloadListener createStreamInfoListener(AudioItem item)
   {
      // Each factory builds a new helper bound to this instance; the ones taking an item also
      // capture it, so a late result is shown for the item that asked.
      return new Audio575839_DownloadListener(this, item);
   }

   @Override
   protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
   {
      return new Audio575839_TrackInfoCallback(this, item);
   }

   @Override
   protected Runnable createTrackInfoFallback(AudioItem item)
   {
      return new Audio575839_ResetTask(this, item);
   }

   @Override
   protected Runnable createTrackInfoError()
   {
      return new Audio575839_ErrorToast(this);
   }
}
