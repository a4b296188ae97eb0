/*
 * Fills the owner's track-info fields when a TrackInfo lookup finishes: title and description come
 * from the item, and artist, album and year come from info, or are empty when info is null. It
 * removes dialog 3 and clears pending work before showing dialog 2.
 */
package com.TalleLor.djmananaoffline;

final class AudioInfoCallback implements TrackInfoCallback
{
	final Audio575845	owner;
	final AudioItem		item;

	AudioInfoCallback(Audio575845 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShowing = true;
		owner.clearPendingInfoItem();
		owner.showDialog(2);
	}
}
