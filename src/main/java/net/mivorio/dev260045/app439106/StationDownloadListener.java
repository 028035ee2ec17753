/*
 * Forwards the results of a StreamInfoTask download to Radio86433: keeps the raw HTML when the
 * result code is -3 or -1, and passes station info to showTrackInfo for the item.
 */
package net.mivorio.dev260045.app439106;

final class StationDownloadListener implements StreamInfoTask.DownloadListener {
  final Radio86433 radio;
  final AudioItem item;

  StationDownloadListener(Radio86433 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(String html, int what) {
    if (what == -3 || what == -1) {
      radio.lastBadHtml = html;
    }
  }

  @Override
  public final void onStationInfo(StationInfo stationInfo) {
    this.radio.showTrackInfo(this.item, stationInfo);
  }
}
