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
        Radio86500.resetTrackInfoState(outer);
            // Unlike the callback, the dialog is prepared before the fields are filled, and all
            // fields except title and description are blanked.
            Radio86500.prepareTrackInfoDialog(outer);

            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";

            outer.trackInfoDescription = item.description;
            Radio86500.updateTrackInfoViews(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
}
