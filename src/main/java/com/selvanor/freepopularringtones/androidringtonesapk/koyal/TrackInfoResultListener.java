package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Forwards a download result for one item to the player. Errors show nothing here; they can only
 * set the player's stored message.
 */
final class TrackInfoResultListener implements TrackInfoDownloader.ResultListener {

    final Audio303026 player;
    final AudioItem item;

    TrackInfoResultListener(Audio303026 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
    	player.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // only these two error codes keep the message
        switch (code) {
            case -3:
            case -1:
                player.lastTrackInfoMessage = message;
                break;
            default:
                break;
        }
    }
}
