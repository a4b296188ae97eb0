/*
 * Playlist screen built on AudioActivity that supplies its own resources, file names and asset
 * folder and delegates playlist state to the static members of Audio575841_PlaylistManager. Its
 * track-info helpers call instance methods on it to clear infoTask and pendingInfoItem and to
 * reset trackInfoScrollY. Its DownloadListener calls showTrackInfo directly, so there is no static
 * forwarder here.
 */
package com.TalleLor.djmananaoffline;

import android.content.Intent;

public class Audio575841 extends AudioActivity
{
   //**********************************************************************************************
   //
   // Members the track-info helpers Audio575841_* call
   //
   //**********************************************************************************************

   // The request has finished: the task is dropped.
   void clearTrackInfoTask()
   {
      // Called by the ResetTask and TrackInfoCallback helpers on their owner.
      infoTask = null;
   }

   // The dialog shows new text, so it opens at the top.
   void resetTrackInfoScroll()
   {
      trackInfoScrollY = 0;
   }

   // The item has been answered, so a recreated screen does not fetch it again.
   void clearPendingInfoItem()
   {
      pendingInfoItem = null;
   }

   //**********************************************************************************************

   @Override
   protected int getTitleResId()
   {
      return R.string.Audio575841_activity_title;
   }

   @Override
   protected int getTrackFilesResId()
   {
      return R.array.Audio575841_track_files;
   }

   @Override
   protected int getTrackTitlesResId()
   {
      return R.array.Audio575841_track_titles;
   }

   @Override
   protected int getTrackDescriptionsResId()
   {
      return R.array.Audio575841_track_descriptions;
   }

   @Override
   protected int getTrackTypesResId()
   {
      return R.array.Audio575841_track_types;
   }

   @Override
   protected int getRowLayoutResId()
   {
      return R.layout.audio_list_row_audio575841;
   }

   @Override
   protected String getPlaylistFileName()
   {
      // The playlist and cache file names carry this screen's name, so each screen keeps its own
      // files.
      return "Audio575841_playlist.json";
   }

   @Override
   protected String getCacheFileName()
   {
      return "Audio575841_cache.dat";
   }

   @Override
   protected String getAssetFolder()
   {
      return "Audio575841/playlist_1016404_417767_575841";
   }

   @Override
   protected Class<?> getPlaylistManagerClass()
   {
      return Audio575841_PlaylistManager.class;
   }

   @Override
   protected String getPlaylistManagerPrefix()
   {
      // The action prefix comes from the manager, so the screen and its manager use the same
      // value.
      return Audio575841_PlaylistManager.getActionPrefix();
   }

   @Override
   protected Intent createPlaylistLoadIntent(String fileName)
   {
      return Audio575841_PlaylistManager.createLoadIntent(this, fileName);
   }

   @Override
   protected PlaylistStatus readPlaylistStatus()
   {
      // Status checks are answered by the manager, given this screen, rather than by state in the
      // activity.
      return Audio575841_PlaylistManager.readStatus(this);
   }

   @Override
   protected boolean isPlaylistExpanding()
   {
      return Audio575841_PlaylistManager.isExpanding(this);
   }

   @Override
   protected boolean isPlaylistLoadingOrExpanding()
   {
      return Audio575841_PlaylistManager.isLoadingOrExpanding(this);
   }

   @Override
   protected boolean isPlaylistSavingOrExpanding()
   {
      return Audio575841_PlaylistManager.isSavingOrExpanding(this);
   }

   @Override
   protected Playlist getManagerPlaylist()
   {
      // The current playlist is read from and written to the manager through static calls, not
      // stored in the activity.
      return Audio575841_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   protected void setManagerPlaylist(Playlist playlist)
   {
      Audio575841_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   protected MetadataFetchTask.DownloadListener createStreamInfoListener(AudioItem item)
   {
      // Each factory builds a new helper bound to this instance; the ones taking an item capture
      // it, so a late result is shown for the item that asked.
      return new Audio575841_DownloadListener(this, item);
   }

   @Override
   protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
   {
      return new Audio575841_TrackInfoCallback(this, item);
   }

   @Override
   protected Runnable createTrackInfoFallback(AudioItem item)
   {
      return new Audio575841_ResetTask(this, item);
   }

   @Override
   protected Runnable createTrackInfoError()
   {
      return new Audio575841_ErrorToast(this);
   }
}
