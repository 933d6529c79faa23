/*
 * Forwards loaded stream stats to the activity together with the audio item they were requested
 * for. On an error it stores the response only for codes -3 and -1.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

// Listener for the metadata task of an audio item
final class Audio303037_MetadataCallback implements com.selvanor.freepopularringtones.androidringtonesapk.koyal.MetadataTask.LoadListener {
	final Audio303037 activity;
	final AudioItem audioItem;

	Audio303037_MetadataCallback(Audio303037 activity, AudioItem item) {
		this.activity = activity;
		audioItem = item;
	}

	@Override
	public final void onLoaded(StreamStats stats) {
		activity.onMetadataLoaded(audioItem, stats);
	}

	@Override
	public final void onError(String response, int responseCode) {
		// Any other code is ignored, and lastErrorHtml keeps its previous value.
		switch (responseCode) {
		case -3:
		case -1:
			activity.lastErrorHtml = response;
			break;

		default:
			break;
		}
	}
}
