/*
 * Closes dialog 3 on the Audio303041 screen and shows a long toast saying the track info could not
 * be fetched.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable
{
	final Audio303041 audio;
	
	TrackInfoFailureTask(Audio303041 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run() 			
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
