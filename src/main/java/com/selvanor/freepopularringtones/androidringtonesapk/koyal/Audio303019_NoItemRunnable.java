/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string;
 * it holds only the owning activity.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

final class Audio303019_NoItemRunnable
        implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio303019 owner;

    Audio303019_NoItemRunnable(Audio303019 activity)
    {
        owner = activity;
    }
}
