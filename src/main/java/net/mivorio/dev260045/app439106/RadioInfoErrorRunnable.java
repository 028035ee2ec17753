/*
 * Closes dialog 3 on the Radio86430 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class RadioInfoErrorRunnable implements Runnable {

	final Radio86430 radio;

	RadioInfoErrorRunnable(Radio86430 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
