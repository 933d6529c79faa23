/*
 * Shows the track-info dialog for an item using only its own title and description: it closes
 * dialog id 3, stops the pending request, hides progress, blanks the other fields, updates the
 * views and opens dialog id 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303024ShowInfoTask
  implements Runnable
{
  final Audio303024 owner;
  final AudioItem item;

  Audio303024ShowInfoTask(Audio303024 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoRequest();
    this.owner.hideProgress();
    this.owner.trackInfoTitle = this.item.title;
    // The fields are blanked so that artist, album, year and shoutcast values from an earlier item
    // are not shown with this one.
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
