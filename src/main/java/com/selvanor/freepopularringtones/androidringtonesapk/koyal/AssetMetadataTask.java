package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an app asset (execute(getAssets().openFd(name))) and hands them to the
 * callback, null when there are none or the asset cannot be read. The descriptor is closed.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final InfoCallback callback;

    AssetMetadataTask(InfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
    {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
            try
            {
                afd.close();
            }
            catch (IOException e)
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
