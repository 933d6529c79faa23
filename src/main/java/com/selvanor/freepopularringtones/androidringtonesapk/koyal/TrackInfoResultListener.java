package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Forwards the stream stats for one item to the player. Errors show nothing here; they can only
 * record the stream as the player's last bad one.
 */
final class TrackInfoResultListener implements MetadataTask.LoadListener {

    final Audio303026 player;
    final AudioItem item;

    TrackInfoResultListener(Audio303026 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamStats result) {
    	player.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only these two error codes keep the message
        switch (code) {
            case -3:
            case -1:
                player.lastTrackInfoHtml = message;
                break;
            default:
                break;
        }
    }
}
