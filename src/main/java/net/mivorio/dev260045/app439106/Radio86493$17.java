/*
 * Does the same dialog switch as the track-info callback but without fetched data: it closes
 * dialog 3, clears the pending request, keeps only the item's title and description, and opens
 * dialog 2 scrolled to the top.
 */
package net.mivorio.dev260045.app439106;

// Shows the track info dialog with only the item's own title and description.
final class Radio86493$17 implements Runnable {
    final Radio86493 radio;
    final AudioItem item;

    Radio86493$17(Radio86493 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
