/*
 * Closes dialog 3 and shows a long toast from the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86446$18 implements Runnable {
	final Radio86446 outer;

	Radio86446$18(Radio86446 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

};
