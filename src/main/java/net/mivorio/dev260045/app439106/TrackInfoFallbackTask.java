package net.mivorio.dev260045.app439106;

// Shows the track info dialog with only the item's own title and description.
final class TrackInfoFallbackTask implements Runnable {
    final Radio86482 outer;
    final AudioItem item;

    TrackInfoFallbackTask(Radio86482 r, AudioItem i) {
        outer = r; item = i;
    }

    @Override
    public final void run() {
        // Same result as a null track in TrackInfoLoadedCallback, except here the scroll is reset
        // before the fields are set.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
