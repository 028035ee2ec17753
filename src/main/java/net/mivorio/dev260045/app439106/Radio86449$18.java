package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  private final Radio86449 owner;

  TrackInfoErrorRunnable(Radio86449 radio86449)
  {
    owner = radio86449;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // A duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
