/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be retrieved.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86475TrackInfoFailure
implements Runnable
{

	final Radio86475	radio;

	Radio86475TrackInfoFailure(Radio86475 alarm1) {
		radio = alarm1;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
