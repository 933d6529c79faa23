/*
 * Runs when track info cannot be fetched: it closes dialog id 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

final class Audio303024InfoErrorTask
  implements Runnable
{
  final Audio303024 owner;

  Audio303024InfoErrorTask(Audio303024 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // The owner serves as the Context.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
