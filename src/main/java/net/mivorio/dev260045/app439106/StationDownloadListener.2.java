package net.mivorio.dev260045.app439106;

/**
 * Routes station info download results back to the activity for one station.
 */
final class StationDownloadListener implements StationInfoDownloader.DownloadListener {

  final Radio86457 radio;
  final AudioItem station;

  StationDownloadListener(Radio86457 radio86457, AudioItem audioitem) {
    radio = radio86457;
    station = audioitem;
  }

  @Override
  public final void onResult(String s, int i) {
    // On result codes -3 and -1 the returned text is kept for later inspection.
    if (i == -3 || i == -1)
      radio.lastBadHtml = s;
  }

  @Override
  public final void onStationInfo(StationInfo stationinfo) {
    radio.showTrackInfo(station, stationinfo);
  }
}
