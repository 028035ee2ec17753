/*
 * When run, closes dialog 3 and opens dialog 2 with the item's title and description and with
 * artist, album, year and shoutcast left blank, after clearing the pending track-info task and
 * item.
 */
package net.mivorio.dev260045.app439106;

final class Radio86436$17 implements Runnable {
    final Radio86436 outer;
    private final AudioItem item;

    Radio86436$17(final Radio86436 headphonesController, final AudioItem item) {
        outer = headphonesController;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // Reset so the dialog opens scrolled to the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
