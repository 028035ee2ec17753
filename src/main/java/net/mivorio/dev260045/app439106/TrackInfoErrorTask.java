package net.mivorio.dev260045.app439106;

import android.widget.Toast;

// Closes the pending dialog and reports that no track info could be fetched.
final class TrackInfoErrorTask implements Runnable {
    final Radio86482 outer;

    TrackInfoErrorTask(Radio86482 r) {
        outer = r;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
