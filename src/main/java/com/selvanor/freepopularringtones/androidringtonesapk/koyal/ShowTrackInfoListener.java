/*
 * A MetadataTask listener that hands loaded stream stats to the owner's showTrackInfo for its
 * item, and keeps the error message only for some codes.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class ShowTrackInfoListener implements MetadataTask.LoadListener {
	final AudioItem item;
	final Audio303028 owner;

	ShowTrackInfoListener(Audio303028 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamStats stats) {
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String msg, int code) {
		// Codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
		switch (code) {
			case -3:
			case -1: {
				owner.lastBadHtml = msg;
				break;
			}
		}
	}
}
