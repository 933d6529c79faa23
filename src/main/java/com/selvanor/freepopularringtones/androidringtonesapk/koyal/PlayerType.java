package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * How the player gets its audio. STREAM is declared first so that its ordinal, 0, is the
 * PLAYER_TYPE extra the screens send.
 */
public enum PlayerType
{
    STREAM
}
