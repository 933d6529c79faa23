package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Passes the downloaded track metadata of an item to Audio303039 and
 * remembers the html of failed reads.
 */
final class MetadataResultListener implements
			MetadataTask.LoadListener {
		final Audio303039 audio;
		final AudioItem item;
	MetadataResultListener(Audio303039 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
	}
	@Override
	public final void onLoaded(StreamStats result) {
		// Passes the result unchanged to Audio303039.
		audio.showTrackInfo(item, result);
	}
	@Override
	public final void onError(String html, int code) {
		// Only the codes -3 and -1 keep the html in lastBadHtml; html for any other code is
		// dropped.
		switch (code) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
		}
	}
}
