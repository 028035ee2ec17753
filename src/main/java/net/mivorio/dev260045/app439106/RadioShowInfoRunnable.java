/*
 * Fills the activity's track info fields from the item alone, clears the pending task and item,
 * and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class RadioShowInfoRunnable implements Runnable {

	final Radio86430 radio;
	final AudioItem item;

	RadioShowInfoRunnable(Radio86430 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;

		// Artist, album, year and shoutcast are blanked so the dialog shows nothing left over from
		// an earlier track.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
