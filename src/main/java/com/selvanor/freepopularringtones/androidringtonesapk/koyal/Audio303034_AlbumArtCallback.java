/*
 * Copies the track info found for one audio item into the activity's track-info fields. It then
 * refreshes the views, updates the menu and shows the track info dialog.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303034_AlbumArtCallback implements InfoCallback {
  final Audio303034 activity;
  final AudioItem item;
  
  Audio303034_AlbumArtCallback(Audio303034 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo track) {
    // Dismiss the pending dialog
    activity.removeDialog(3);
    activity.resetTrackInfo();
    activity.trackInfoTitle = item.title;
    if (track != null) {
      activity.trackInfoArtist = track.artist;
      activity.trackInfoAlbum = track.album;
      activity.trackInfoYear = track.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.refreshTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.updateTrackInfoMenu();
    // Show the track info dialog
    activity.showDialog(2);
  }
}
