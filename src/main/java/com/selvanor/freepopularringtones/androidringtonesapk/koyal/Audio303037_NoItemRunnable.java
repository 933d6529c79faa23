package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

// Tells the user that the track info could not be fetched
final class Audio303037_NoItemRunnable implements Runnable {

	final Audio303037 this$0;

	Audio303037_NoItemRunnable(Audio303037 audio303037)	{
		this$0 = audio303037;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. The dialog is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
