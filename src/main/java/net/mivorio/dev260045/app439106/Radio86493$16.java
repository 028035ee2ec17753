/*
 * Callback that closes dialog 3, clears the pending track request on the activity, fills its
 * track-info fields from the result (or with empty strings when the result is null), and opens
 * dialog 2 scrolled to the top.
 */
package net.mivorio.dev260045.app439106;

// Shows the track info dialog for an item, filled from the fetched track info when there is some.
final class Radio86493$16 implements TrackInfoCallback {
    final Radio86493 radio;
    final AudioItem item;

    Radio86493$16(Radio86493 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // Title and description always come from the item; only artist, album and year depend on
        // the fetched info.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
