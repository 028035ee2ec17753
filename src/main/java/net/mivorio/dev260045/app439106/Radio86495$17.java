/*
 * Runnable that shows dialog 2 for an item without a lookup result: it closes dialog 3, clears the
 * pending task, and fills only title and description, leaving the other fields empty.
 */
package net.mivorio.dev260045.app439106;

final class Radio86495$17 implements Runnable {
	final Radio86495 outer;
	final AudioItem item;
	
	Radio86495$17(Radio86495 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.infoTask = null;
		outer.trackInfoItem = null;
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
