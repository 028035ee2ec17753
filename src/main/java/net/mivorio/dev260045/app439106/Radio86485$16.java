package net.mivorio.dev260045.app439106;

/**
 * Fills the track info dialog for one item; when no info came back, the artist, album and year are
 * blanked so values from an earlier track don't show.
 */
final class Radio86485$16 implements TrackInfoCallback {
	final Radio86485 radio;

	final AudioItem item;

	Radio86485$16(Radio86485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 opens, and the fields are set before
		// showDialog prepares the dialog from them.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
