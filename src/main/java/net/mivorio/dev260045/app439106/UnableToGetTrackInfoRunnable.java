/*
 * Removes dialog 3 from Radio86466 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final Radio86466 radio;

	UnableToGetTrackInfoRunnable(Radio86466 radio){
		this.radio = radio;
	}

	@Override
	public void run(){
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
