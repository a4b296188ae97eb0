/*
 * Shows the owner's dialog 2 with only the item's title and description, blanking the artist,
 * album, year and shoutcast fields, after removing dialog 3 and clearing the pending task and
 * item.
 */
package com.TalleLor.djmananaoffline;

final class AudioInfoFallbackTask implements Runnable
{
	final Audio575845	owner;
	final AudioItem		item;

	AudioInfoFallbackTask(Audio575845 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearPendingInfoItem();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
