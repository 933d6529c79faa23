package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from a local path or an http(s) URL (execute(uri)) and hands them to
 * the callback, null when there are none or the track cannot be read.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackInfo>
{
    private final InfoCallback callback;

    FileMetadataTask(InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            if (uri.startsWith("http://") || uri.startsWith("https://"))
            {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
