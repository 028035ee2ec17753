/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86485$18 implements Runnable {
	final Radio86485 radio;

	Radio86485$18(Radio86485 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
