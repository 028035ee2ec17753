/*
 * Removes dialog 3 and shows a long toast saying that track info could not be retrieved.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86497$18 implements Runnable {
	final Radio86497 radio;

	 Radio86497$18(Radio86497 radio) {
		 this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
