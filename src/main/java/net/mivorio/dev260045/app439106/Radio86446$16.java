/*
 * When track info arrives for one item, fills the owning Radio86446's track-info fields, clears
 * its request and lookup state, and swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86446$16 implements TrackInfoCallback {
	final Radio86446 outer;
	final AudioItem item;

	Radio86446$16(Radio86446 radio, final AudioItem item){
		outer = radio;
		this.item = item;
	}


		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			outer.removeDialog(3);
			outer.resetTrackInfoRequest();
			outer.trackInfoTitle = item.title;
			// A null result still shows dialog 2, with empty artist, album and year.
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.cancelLookupTask();
			outer.showingTrackInfo = true;
			outer.cancelTrackInfoProgress();
			outer.showDialog(2);
		}
};
