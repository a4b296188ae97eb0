/*
 * Passes fetched metadata and its item to the owner's showTrackInfo; on error it records the
 * failing url in the owner's lastBadHtml for two codes and otherwise does nothing.
 */
package com.TalleLor.djmananaoffline;

final class AudioLoadCallback implements MetadataFetchTask.DownloadListener
{
	final Audio575845	owner;
	final AudioItem		item;

	AudioLoadCallback(Audio575845 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackResult metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these two error codes keep the url
		if (code == MetadataFetchTask.BAD_HTML || code == MetadataFetchTask.NOT_HTTP)
		{
			owner.lastBadHtml = url;
		}
	}
}
