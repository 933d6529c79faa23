/*
 * Forwards loaded stream stats with the item to showTrackInfo on the outer activity, and on error
 * keeps the message only for codes -3 and -1.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Receives the stream stats or the load error of a track.
 */

final class Audio303030_MetadataCallback implements MetadataTask.LoadListener {
	final Audio303030 outer;
	final AudioItem item;

	Audio303030_MetadataCallback(Audio303030 activity, AudioItem item) {
		outer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamStats stats) {
		outer.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String msg, int err) {
		// Other error codes are ignored, leaving lastBadHtml unchanged.
		switch (err) {
		case -3:
		case -1:
			outer.lastBadHtml = msg;
			break;
		default:
			break;
		}
	}
}
