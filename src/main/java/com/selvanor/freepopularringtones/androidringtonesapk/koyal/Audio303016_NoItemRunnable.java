/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the
 * activity as the toast's context.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

final class Audio303016_NoItemRunnable implements Runnable {
    final Audio303016 audio;

    Audio303016_NoItemRunnable(Audio303016 activity) {
        audio = activity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
