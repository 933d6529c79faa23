package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Passes the stream stats for one item back to the activity.
 */
final class Audio303034_MetadataCallback implements MetadataTask.LoadListener {
  final Audio303034 activity;
  final AudioItem item;
  
  Audio303034_MetadataCallback(Audio303034 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(StreamStats result) {
    activity.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String error, int statusCode) {
    // Only codes -3 and -1 keep the error text in lastBadHtml. All other codes are ignored.
    switch (statusCode) {
      case -3:
      case -1:
        // Remember the error text
        activity.lastBadHtml = error;
        break;
      default:
        // Nothing to do here
        break;
    }
  }
}
