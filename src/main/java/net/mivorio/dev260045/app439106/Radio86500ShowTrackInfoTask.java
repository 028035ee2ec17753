/*
 * A Runnable that fills the outer screen's track-info fields from one audio item alone and shows
 * dialog 2, first removing dialog 3 and clearing the pending task and item.
 */
package net.mivorio.dev260045.app439106;

final class Radio86500ShowTrackInfoTask implements Runnable {
    final Radio86500 outer;
    final AudioItem item;

    Radio86500ShowTrackInfoTask(Radio86500 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
            // The scroll position is reset so the info opens at its top.
            outer.trackInfoScrollY = 0;
            // All fields except title and description are blanked.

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
