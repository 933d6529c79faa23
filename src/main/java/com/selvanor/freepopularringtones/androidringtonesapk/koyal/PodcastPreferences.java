package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.content.Context;

/**
 * Player preferences. This build has a single player type, so no setting is stored.
 */
public class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
