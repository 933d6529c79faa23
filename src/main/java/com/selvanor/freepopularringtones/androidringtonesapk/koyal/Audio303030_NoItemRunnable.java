package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

final class Audio303030_NoItemRunnable
        implements Runnable
{
    final Audio303030 outer;

    Audio303030_NoItemRunnable(Audio303030 audio303030)
    {
    	super();
        outer = audio303030;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. The dialog is removed first so the toast is not
        // left behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
