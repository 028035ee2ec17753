/*
 * Runs after a track-info lookup fails: dismisses dialog 3 and shows a long toast about the
 * failure.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
  final Radio86433 radio;

  TrackInfoFailedRunnable(Radio86433 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
