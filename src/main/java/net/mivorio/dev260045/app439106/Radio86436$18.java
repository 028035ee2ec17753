/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86436$18 implements Runnable {
    final Radio86436 outer;

    Radio86436$18(final Radio86436 headphonesController) {
        outer = headphonesController;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
