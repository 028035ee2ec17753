/*
 * Receives track info for one audio item, fills the activity's track-info fields from it, and then
 * replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86475TrackInfoCallback
implements TrackInfoCallback
{
	final AudioItem	item;
	final Radio86475	radio;

	Radio86475TrackInfoCallback(Radio86475 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Clears the pending task and item first, so no later result is still treated as
		// outstanding.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			// A null result leaves artist, album and year blank while the title and description
			// still come from the item.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.saveListPosition();
		radio.showDialog(2);
	}
}
