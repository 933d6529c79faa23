package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

// Listener for the metadata task of an audio item
final class Audio303037_MetadataCallback implements com.selvanor.freepopularringtones.androidringtonesapk.koyal.MetadataTask.LoadListener {
	final Audio303037 this$0;
	final AudioItem audioItem;

	Audio303037_MetadataCallback(Audio303037 audio303037, AudioItem audioitem) {
		this$0 = audio303037;
		audioItem = audioitem;
	}

	@Override
	public final void onLoaded(StreamStats streamstats) {
		this$0.onMetadataLoaded(audioItem, streamstats);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message. Other codes are ignored.
		switch (i) {
		case -3:
		case -1:
			this$0.lastErrorHtml = s;
			break;

		default:
			break;
		}
	}
}
