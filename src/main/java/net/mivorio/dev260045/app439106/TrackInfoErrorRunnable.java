/*
 * Run on failure: closes the owner's dialog 3 and shows a long toast saying track info could not
 * be fetched.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  TrackInfoErrorRunnable(Radio86442 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Radio86442 owner;
}
