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
        // This is the fallback used when no track info is available: only the item's own title and
        // description are shown.
        outer.removeDialog(3);
        Radio86436.clearTrackInfoState(outer);
        // Unlike the callback, flags are reset here before the fields are filled in.
        Radio86436.resetPlaybackFlags(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Radio86436.refreshTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
