/*
 * Takes looked-up TrackInfo for one AudioItem, closes dialog 3, clears the pending task and item,
 * and sets the Radio86430 title, artist, album, year and description fields before showing dialog
 * 2.
 */
package net.mivorio.dev260045.app439106;

final class RadioTrackInfoCallback implements TrackInfoCallback {

	final Radio86430 radio;
	final AudioItem item;

	RadioTrackInfoCallback(Radio86430 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank as in
		// RadioShowInfoRunnable.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is always blanked here, whatever the lookup returned.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.showingTrackInfo = true;
		// showDialog prepares the dialog, which fills its views from the fields.
		radio.showDialog(2);
	}
}
