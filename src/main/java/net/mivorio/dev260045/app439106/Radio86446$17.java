/*
 * Shows dialog 2 for one item with only its title and description, clearing artist, album, year
 * and shoutcast after closing dialog 3 and resetting request, progress and lookup state.
 */
package net.mivorio.dev260045.app439106;

final class Radio86446$17 implements Runnable {
	final Radio86446 outer;
	final AudioItem item;

	Radio86446$17(Radio86446 radio,final AudioItem item){
		outer = radio;
		this.item = item;
	}


		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.resetTrackInfoRequest();
			outer.cancelTrackInfoProgress();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.cancelLookupTask();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}

};
