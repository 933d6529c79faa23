package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * An InfoCallback that fills and shows the track info dialog of Audio303039
 * once the track info of an item is loaded.
 */
final class Audio303039_AlbumArtCallback implements InfoCallback {
	final Audio303039 audio;
	final AudioItem item;
	Audio303039_AlbumArtCallback(Audio303039 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Remove the download dialog (3) and set the track
		// info dialog's fields.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// With a null result, artist, album and year are blank, so the dialog still shows the
		// title and description.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always blank for items.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.populateTrackInfo();
		// Set before updateTrackInfoView so the view is refreshed in the track info state with the
		// fields already filled.
		audio.showingTrackInfo = true;
		audio.updateTrackInfoView();
		// Show the track info dialog.
		audio.showDialog(2);
	}
}
