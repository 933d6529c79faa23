/*
 * Fills the activity's track-info fields for one item when no track info was returned. Only the
 * item's title and description are kept and the other fields are blanked. The views are refreshed
 * and the track info dialog is shown.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303034_ErrorRunnable implements Runnable {
  final Audio303034 activity;
  final AudioItem item;
  
  Audio303034_ErrorRunnable(Audio303034 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    // Dismiss the pending dialog
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.updateTrackInfoMenu();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    // Show the track info dialog
    activity.showDialog(2);
  }
}
