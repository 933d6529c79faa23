package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Shows only the item's title and description, with every metadata field blank.
 */
final class TrackInfoFallbackTask implements Runnable
{
	final Audio303041 audio;
	final AudioItem item;
	
	TrackInfoFallbackTask(Audio303041 audio,AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown, matching Audio303041_AlbumArtCallback.
		audio.removeDialog(3);
		
		// no metadata available -- show the item's title and description only
		
		audio.resetTrackInfoProgress();
		audio.hideTrackInfoProgress();
		
		audio.trackInfoTitle = item.title;

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = item.description;
		
		audio.updateTrackInfoViews();
		
		audio.showingTrackInfo = true;
		audio.showDialog(2);			
	}
}
