package net.mivorio.dev260045.app439106;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio86482 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio86482 r, AudioItem i) {
        outer = r; item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Closes dialog 3 before dialog 2 is filled and shown; every shown field is reset first so
        // nothing from an earlier track remains.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            // With no track info, artist, album and year are blanked rather than left null.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.trackInfoShowing = true;
        outer.ensureTrackInfoDialogReady();
        outer.showDialog(2);
    }
}
