/*
 * Passes loaded StreamStats for one AudioItem on to showTrackInfo, and on error may keep the
 * response text in lastBadHtml.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303016_MetadataCallback implements MetadataTask.LoadListener {
    final Audio303016 audio;
    final AudioItem item;

    Audio303016_MetadataCallback(Audio303016 activity, AudioItem item) {
        audio = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStats stats) {
        audio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String response, int responseCode) {
        // Only codes -3 and -1 store the response; any other code is ignored and lastBadHtml keeps
        // its previous value.
        switch (responseCode) {
            case -3:
            case -1:
                audio.lastBadHtml = response;
                break;
        }
    }
}
