package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.os.AsyncTask;

/**
 * The base of the track info tasks, the type of each screen's task field. The work runs in the
 * background and the listener is called in onPostExecute, on the main thread; after cancel(true)
 * no listener is called.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
