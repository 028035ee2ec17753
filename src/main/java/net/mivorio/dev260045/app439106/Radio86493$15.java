package net.mivorio.dev260045.app439106;

// Receives the station info fetched for an audio item and shows it.
final class Radio86493$15 implements StreamInfoTask.DownloadListener {
    final Radio86493 radio;
    final AudioItem item;

    Radio86493$15(Radio86493 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(String html, int errorReason) {
        // Keep the response text for error codes -3 and -1.
        if (errorReason == -3 || errorReason == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo) {
        radio.showTrackInfo(item, stationInfo);
    }
}
