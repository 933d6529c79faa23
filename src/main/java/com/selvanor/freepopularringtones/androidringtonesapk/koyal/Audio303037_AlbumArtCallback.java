/*
 * Fills the activity's track-info fields from a fetched TrackInfo plus the audio item's own title
 * and description. It then removes dialog 3, refreshes the views and shows dialog 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

// Shows the track info dialog once the track info has been fetched
final class Audio303037_AlbumArtCallback implements InfoCallback {
	final Audio303037 activity;
	final AudioItem audioItem;

	Audio303037_AlbumArtCallback(Audio303037 activity, AudioItem item)	{
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackTitle = audioItem.title;
		// A null info sets artist, album and year to empty strings rather than null before the
		// views read them.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		// The views are updated before the dialog is prepared and shown, so it opens with the new
		// values.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
