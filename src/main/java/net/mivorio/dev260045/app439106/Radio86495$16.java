/*
 * Track-info callback that closes dialog 3, clears the pending task and item, fills the activity's
 * track-info fields from the item and result, and then shows dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86495$16 implements TrackInfoCallback {
	final Radio86495 outer;
	final AudioItem item;
	
	
	Radio86495$16(Radio86495 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		outer.removeDialog(3);
		
		outer.infoTask = null;
		outer.trackInfoItem = null;
		
		outer.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;
		
		// showDialog prepares the dialog, which fills its views from the fields.
		outer.showDialog(2);
	}
}
