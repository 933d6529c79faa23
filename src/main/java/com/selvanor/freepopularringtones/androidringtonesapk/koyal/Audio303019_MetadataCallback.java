/*
 * Listener for a MetadataTask: a loaded StreamStats is handed, with the stored AudioItem, to the
 * owner's showTrackInfo, while an error only records its message.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303019_MetadataCallback
        implements MetadataTask.LoadListener
{

    @Override
    public final void onLoaded(StreamStats stats)
    {
        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String errMsg, int responseCode)
    {
        // Only response codes -3 and -1 keep errMsg in lastErrorHtml; any other code is dropped
        // with nothing recorded.
        switch (responseCode)
        {
            case -3:
            case -1:
                owner.lastErrorHtml = errMsg;
                break;

            default:
                break;
        }
    }

    final Audio303019 owner;
    final AudioItem item;

    Audio303019_MetadataCallback(Audio303019 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }
}
