package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

final class Audio303030_NoItemRunnable
        implements Runnable
{
    final Audio303030 outer;

    Audio303030_NoItemRunnable(Audio303030 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The dialog is removed first so the toast is not left behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
