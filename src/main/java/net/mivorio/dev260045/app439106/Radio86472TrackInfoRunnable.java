/*
 * Shows the track-info dialog for an item without any lookup result, after closing dialog 3 and
 * clearing the radio's pending task and item.
 */
package net.mivorio.dev260045.app439106;

final class Radio86472TrackInfoRunnable implements Runnable {
    
    final Radio86472 radio;
    final AudioItem item;
    
    Radio86472TrackInfoRunnable(Radio86472 radio, AudioItem item) {
        super();
        
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the track-info callback with no track info.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // Empty strings overwrite any artist, album and year left from an earlier item.
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
