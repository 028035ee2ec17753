package net.mivorio.dev260045.app439106;

/**
 * Shows dialog 2 with only the item's title and description, clearing every other track info
 * field.
 */
final class Radio86497$17 implements Runnable {
	final Radio86497 radio;
	final AudioItem val$item;

	Radio86497$17(Radio86497 radio, AudioItem audioitem) {
		this.radio = radio;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoLoader = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = val$item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$item.description;
		// The fields are set before showDialog so the dialog opens with the new values.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
