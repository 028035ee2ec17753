/*
 * Removes the owner's dialog with id 3 and shows a long toast saying track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86463ErrorRunnable
  implements Runnable
{

  final Radio86463 owner;

  Radio86463ErrorRunnable(Radio86463 radio)
  {
    owner = radio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
