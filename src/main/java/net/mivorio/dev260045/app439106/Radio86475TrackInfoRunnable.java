/*
 * Runnable that shows dialog 2 for one audio item with no fetched metadata, replacing dialog 3.
 */
package net.mivorio.dev260045.app439106;

final class Radio86475TrackInfoRunnable
		implements Runnable {
        final AudioItem item;
        final Radio86475 radio;
        Radio86475TrackInfoRunnable(Radio86475 radio1, AudioItem audioitem) {
            radio = radio1;
            item = audioitem;
        }

        @Override
        public final void run() {
            // Clears the pending task and item before saving the list position.
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.pendingTrackItem = null;
			radio.saveListPosition();
			radio.trackInfoTitle = item.title;
			// Artist, album, year and shoutcast fields are blanked, and only the title and
			// description come from the item.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showingTrackInfo = true;
			radio.showDialog(2);
        }
    }
