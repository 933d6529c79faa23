package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

/**
 * A runnable that removes the download dialog of Audio303039 and shows
 * a track info error.
 */
final class Audio303039_NoItemRunnable implements Runnable {
	final Audio303039 audio;
	Audio303039_NoItemRunnable(Audio303039 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		// Remove the download dialog.
		audio.removeDialog(3);
		// Must run on the UI thread, because it removes a dialog and shows a Toast with audio as
		// the Context.
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
