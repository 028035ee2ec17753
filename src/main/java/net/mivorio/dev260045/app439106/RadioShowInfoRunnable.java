package net.mivorio.dev260045.app439106;

/**
 * Shows the track info dialog using only the item's own title and description, with no lookup
 * result.
 */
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
		Radio86430.dismissTrackInfoProgress(radio);

		// Here the dialog is prepared before the fields are filled, whereas RadioTrackInfoCallback
		// fills them first.
		Radio86430.prepareTrackInfoDialog(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio86430.refreshTrackInfoViews(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
