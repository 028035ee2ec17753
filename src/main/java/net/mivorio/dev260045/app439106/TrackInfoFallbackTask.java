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
        // Same result as a null track in TrackInfoLoadedCallback, except here the dialog is made
        // ready before the fields are set.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.ensureTrackInfoDialogReady();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }
}
