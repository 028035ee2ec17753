/*
 * Receives the results of a StreamInfoTask for one AudioItem and passes station info on to the
 * owning Radio86501.
 */
package net.mivorio.dev260045.app439106;

final class Radio86501SourceCallback implements StreamInfoTask.DownloadListener {

    private final Radio86501 owner;
    private final AudioItem item;

    Radio86501SourceCallback(final Radio86501 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStationInfo(final StationInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onResult(final String badHtml, final int errorState) {
        // Only error states -3 and -1 store the returned HTML on the owner; other states leave
        // lastBadHtml as it was.
        if (errorState == -3 || errorState == -1) {
            owner.lastBadHtml = badHtml;
        }
    }
}
