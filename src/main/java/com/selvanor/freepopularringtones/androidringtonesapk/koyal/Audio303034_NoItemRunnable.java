/*
 * Closes the pending dialog and shows the unable_to_get_track_info string as a long toast. No
 * track-info field or menu is changed here.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.koyal;

import android.widget.Toast;

final class Audio303034_NoItemRunnable implements Runnable {
  final Audio303034 activity;
  
  Audio303034_NoItemRunnable(Audio303034 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    // Dismiss the pending dialog
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
