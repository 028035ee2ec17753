/*
 * Closes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the context.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
    final Radio86424 owner;

    UnableToGetInfoRunnable(Radio86424 radio_)
    {
        this.owner = radio_;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
