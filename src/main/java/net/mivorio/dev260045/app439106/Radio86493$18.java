package net.mivorio.dev260045.app439106;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be fetched.
final class Radio86493$18 implements Runnable {
    final Radio86493 radio;

    Radio86493$18(Radio86493 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so the progress dialog does not stay open after a
        // failure.
        radio.removeDialog(3);
        // The 1 is the duration value passed to makeText, equal to Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
