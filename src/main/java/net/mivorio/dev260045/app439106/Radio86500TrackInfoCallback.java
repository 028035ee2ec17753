/*
 * A callback that turns a track-info lookup for one audio item into the outer screen's track-info
 * fields, then shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev260045.app439106;

final class Radio86500TrackInfoCallback implements TrackInfoCallback {
    final Radio86500 outer;
    final AudioItem item;

    Radio86500TrackInfoCallback(Radio86500 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;

            outer.trackInfoTitle = this.item.title;
            // A null trackInfo still shows the dialog, with artist, album and year blanked instead
            // of read from it.
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // The shoutcast field is always empty here, while title and description always come
            // from the item, never from trackInfo.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.item.description;
            outer.showingTrackInfo = true;
            // A new info starts at the top of the description, as the screen's own info does.
            outer.trackInfoScrollY = 0;
            outer.showDialog(2);
        }
}
