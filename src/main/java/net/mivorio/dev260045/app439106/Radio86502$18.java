/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast (duration 1 is
 * Toast.LENGTH_LONG).
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86502$18
  implements Runnable
{
  final Radio86502 owner;

  Radio86502$18(Radio86502 radio)
  {
    this.owner = radio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
