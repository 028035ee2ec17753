/*
 * A Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the outer screen as its context.
 */
package net.mivorio.dev260045.app439106;

final class Radio86500TrackInfoErrorTask implements Runnable {
    final Radio86500 outer;

    Radio86500TrackInfoErrorTask(Radio86500 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        android.widget.Toast
                .makeText(outer,
                        R.string.unable_to_get_track_info,
                        android.widget.Toast.LENGTH_LONG)
                .show();
    }
}
