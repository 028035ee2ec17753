/*
 * Listens for a station-info download for one item of Radio86436: result HTML with error -3 or -1
 * goes into lastBadHtml, and station info is shown for that item.
 */
package net.mivorio.dev260045.app439106;

final class Radio86436$15 implements StreamInfoTask.DownloadListener {
    final Radio86436 outer;

    private final AudioItem item;

    Radio86436$15(final Radio86436 headphonesController, final AudioItem item) {
        this.outer = headphonesController;
        this.item = item;
    }

    @Override
    public void onResult(final String html, final int error) {
        if (error == -3 || error == -1) {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public void onStationInfo(final StationInfo info) {
        outer.showTrackInfo(item, info);
    }
}
