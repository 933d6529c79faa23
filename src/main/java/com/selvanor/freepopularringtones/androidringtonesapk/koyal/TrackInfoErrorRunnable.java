/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio303028 owner;

	TrackInfoErrorRunnable(Audio303028 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
