package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

// Shows the track info dialog with only the audio item's own details
final class Audio303037_ErrorRunnable implements Runnable {
	final Audio303037 this$0;
	final AudioItem audioItem;

	Audio303037_ErrorRunnable(Audio303037 audio303037, AudioItem audioitem)	{
		this$0 = audio303037;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackTitle = audioItem.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = audioItem.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
