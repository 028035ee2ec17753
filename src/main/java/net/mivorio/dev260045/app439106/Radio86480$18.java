/*
 * Removes Radio86480's dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86480$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio86480 outer;

    Radio86480$18(Radio86480 radio86480)
    {
        super();
        outer = radio86480;
    }
}
