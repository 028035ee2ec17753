/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86495$18 implements Runnable {
	final Radio86495 outer;
	
	Radio86495$18(Radio86495 radio) {
		outer = radio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
