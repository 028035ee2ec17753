/*
 * Closes dialog 3 and shows a long toast about the failed lookup, leaving the owner's pending task
 * and item fields unchanged.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86501TrackInfoErrorNotifier implements Runnable {

    private final Radio86501 owner;

    Radio86501TrackInfoErrorNotifier(final Radio86501 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
