/*
 * Closes dialog 3 and clears the pending track-info task and item, then fills the activity's
 * track-info fields from the item's title and description with the other fields empty, and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86485$17 implements Runnable {
	final Radio86485 radio;

	final AudioItem item;

	Radio86485$17(Radio86485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
