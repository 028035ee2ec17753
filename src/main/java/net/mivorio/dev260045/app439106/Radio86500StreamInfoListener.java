/*
 * Receives stream-info download results for one audio item and passes any station info on to the
 * outer screen's showTrackInfo.
 */
package net.mivorio.dev260045.app439106;

final class Radio86500StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Radio86500 outer;
    final AudioItem item;

    Radio86500StreamInfoListener(Radio86500 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final String uri, final int status) {
            // Only statuses -3 and -1 record the uri in lastBadHtml; any other status leaves it
            // unchanged.
            if (status == -3 || status == -1) {
                outer.lastBadHtml = uri;
            }
        }

    @Override
    public final void onStationInfo(final StationInfo stationInfo) {
            outer.showTrackInfo(item, stationInfo);
        }
}
