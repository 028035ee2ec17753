package net.mivorio.dev260045.app439106;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final Radio86482 outer;
    final AudioItem item;

    TrackInfoDownloadListener(Radio86482 r, AudioItem i) {
        outer = r; item = i;
    }

    @Override
    public final void onResolved(StationInfo track) {
        outer.showTrackInfoDialog(item, track);
    }

    @Override
    public final void onFetched(String HTML, int oneTWO) {
        // Only codes -3 and -1 keep the fetched HTML; other codes leave lastBadHtml unchanged.
        if (oneTWO == -3
            || oneTWO == -1) {
            outer.lastBadHtml = HTML;
        }
    }
}
