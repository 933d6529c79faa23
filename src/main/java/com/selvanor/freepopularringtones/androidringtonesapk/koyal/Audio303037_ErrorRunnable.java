/*
 * When the track info lookup fails, this clears the old fields and opens dialog 2 anyway. Unlike
 * the album-art callback, it calls prepareTrackInfoDialog before the title and other fields are
 * assigned, not after the views are updated.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

// Shows the track info dialog with only the audio item's own details
final class Audio303037_ErrorRunnable implements Runnable {
	final Audio303037 activity;
	final AudioItem audioItem;

	Audio303037_ErrorRunnable(Audio303037 activity, AudioItem item)	{
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackTitle = audioItem.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = audioItem.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
