package net.mivorio.dev260045.app439106;

final class Radio86436$16 implements TrackInfoCallback {
    final Radio86436 outer;
    private final AudioItem item;

    Radio86436$16(final Radio86436 headphonesController, final AudioItem item) {
        outer = headphonesController;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is taken down before the track info dialog 2 is shown.
        outer.removeDialog(3);
        // The lookup is done: the screen no longer holds its task or item.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;

        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, empty strings are used rather than nulls, so the dialog shows
            // blank fields.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // showDialog prepares the dialog, which fills its views from the fields.
        outer.showDialog(2);
    }
}
