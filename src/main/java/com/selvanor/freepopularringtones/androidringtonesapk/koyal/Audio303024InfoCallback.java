/*
 * Handles a track-info result for one AudioItem by closing dialog id 3, stopping the request,
 * filling the owner's track-info fields and showing dialog id 2.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

final class Audio303024InfoCallback
  implements InfoCallback
{
  final Audio303024 owner;
  final AudioItem item;

  Audio303024InfoCallback(Audio303024 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    this.owner.removeDialog(3);
    this.owner.stopTrackInfoRequest();
    // Title and description always come from the item; only artist, album and year come from the
    // result.
    this.owner.trackInfoTitle = this.item.title;
    if (result != null)
    {
      this.owner.trackInfoArtist = result.artist;
      this.owner.trackInfoAlbum = result.album;
      this.owner.trackInfoYear = result.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Views are updated before showDialog(2), so the dialog opens with the new values.
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.hideProgress();
    this.owner.showDialog(2);
  }
}
