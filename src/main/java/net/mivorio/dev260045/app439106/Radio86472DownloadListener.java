/*
 * Relays stream-info download callbacks to the radio, showing station info for the bound item and
 * keeping the HTML of some failed results.
 */
package net.mivorio.dev260045.app439106;

final class Radio86472DownloadListener implements StreamInfoTask.DownloadListener {
    
    final Radio86472 radio;
    final AudioItem item;
    
    Radio86472DownloadListener(Radio86472 radio, AudioItem item) {
        super();
        
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(String html, int errorCode) {
        // Other error codes leave lastBadHtml as it was.
        if(errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onStationInfo(StationInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }
}
