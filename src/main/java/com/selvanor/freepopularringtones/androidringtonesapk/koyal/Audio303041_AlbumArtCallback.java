/*
 * Receives the fetched track info and copies it into the Audio303041 track-info fields, using
 * empty artist, album and year when none arrived, then replaces dialog 3 with dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303041_AlbumArtCallback implements InfoCallback
{
	final Audio303041 audio;
	final AudioItem item;
	
	Audio303041_AlbumArtCallback(Audio303041 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) 
	{
		audio.removeDialog(3);
		
		audio.resetTrackInfoProgress();
		
		// Title and description always come from the item, never from trackInfo.
		audio.trackInfoTitle = item.title;
		
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;			
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
	
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		
		audio.hideTrackInfoProgress();
		audio.showDialog(2);		
	}
}
