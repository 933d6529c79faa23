package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

/**
 * Passes stream stats to the owner for the item captured when the request was made.
 */
final class Audio303024ResultListener
  implements MetadataTask.LoadListener
{
  final Audio303024 owner;
  final AudioItem item;

  Audio303024ResultListener(Audio303024 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamStats stats)
  {
    this.owner.showTrackInfo(this.item, stats);
  }

  @Override
  public final void onError(String message, int errorType)
  {
    // Only error types -3 and -1 store the message; all others are dropped.
    switch (errorType)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastErrorHtml = message;
  }
}
