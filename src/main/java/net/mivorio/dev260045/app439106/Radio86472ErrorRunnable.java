/*
 * Closes dialog 3 on the radio and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86472ErrorRunnable implements Runnable {
    
    final Radio86472 radio;
    
    Radio86472ErrorRunnable(Radio86472 radio) {
        super();
        
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
