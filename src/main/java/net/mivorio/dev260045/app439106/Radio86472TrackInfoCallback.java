/*
 * Handles a finished track lookup: it clears the radio's pending task and item, fills the radio's
 * track-info fields from the item and the result, and then shows dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86472TrackInfoCallback implements TrackInfoCallback {
    
    final Radio86472 radio;
    final AudioItem item;
    
    Radio86472TrackInfoCallback(Radio86472 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values from an earlier item remain.
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        // showDialog prepares the dialog, which fills its views from the fields.
        radio.showDialog(2);
    }
}
