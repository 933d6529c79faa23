package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

// Tells the user that the track info could not be fetched
final class Audio303037_NoItemRunnable implements Runnable {

	final Audio303037 activity;

	Audio303037_NoItemRunnable(Audio303037 activity)	{
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The dialog is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
