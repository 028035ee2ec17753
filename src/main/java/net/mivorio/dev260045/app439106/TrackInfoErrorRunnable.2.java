package net.mivorio.dev260045.app439106;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {

  final Radio86457 radio;

  TrackInfoErrorRunnable(Radio86457 radio86457) {
    radio = radio86457;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, 1);
    toast.show();
  }
}
