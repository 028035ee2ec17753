/*
 * Handles a track info result for one item: it removes dialog 3, clears the pending loader state,
 * and fills the activity's track info fields from the item and the result before showing dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86497$16 implements TrackInfoCallback {
	final Radio86497 radio;
	final AudioItem val$item;

	Radio86497$16(Radio86497 radio, AudioItem audioitem) {
		this.radio = radio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		radio.trackInfoLoader = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = val$item.title;
		// A null result gives empty strings, so the dialog shows blanks instead of values from an
		// earlier track.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$item.description;
		radio.showingTrackInfo = true;
		// showDialog prepares the dialog, which fills its views from the fields.
		radio.showDialog(2);
	}
}
