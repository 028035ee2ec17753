/*
 * Shows the item's title and description in dialog 2 in place of dialog 3 after clearing the
 * pending task. It sets artist, album, year and Shoutcast empty, which matches the null-TrackInfo
 * path of Radio86501TrackInfoCallback.
 */
package net.mivorio.dev260045.app439106;

final class Radio86501TrackInfoUpdater implements Runnable {

    private final Radio86501 owner;
    private final AudioItem item;

    Radio86501TrackInfoUpdater(final Radio86501 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
