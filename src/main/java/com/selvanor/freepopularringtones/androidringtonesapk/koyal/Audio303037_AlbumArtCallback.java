package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

// Shows the track info dialog once the track info has been fetched
final class Audio303037_AlbumArtCallback implements InfoCallback {
	final Audio303037 this$0;
	final AudioItem audioItem;

	Audio303037_AlbumArtCallback(Audio303037 audio303037, AudioItem audioitem)	{
		this$0 = audio303037;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackTitle = audioItem.title;
		// A null result clears artist, album and year so earlier values are not shown.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// Always blank here.
		this$0.trackShoutcast = "";
		this$0.trackDescription = audioItem.description;
		this$0.updateTrackInfoViews();
		// Set before the dialog is shown.
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
