/*
 * Handles a station-info download for one audio item: response codes -3 and -1 store the response
 * on the owner, and station info opens the track info dialog.
 */
package net.mivorio.dev260045.app439106;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
  TrackInfoDownloadListener(Radio86442 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(String response, int responseCode) {
    // Other response codes are ignored.
    if (responseCode == -3) {
      owner.lastBad7Html = response;
    } else if (responseCode == -1) {
      owner.lastBad7Html = response;
    }
  }

  @Override
  public final void onStationInfo(StationInfo stationInfo) {
    owner.showTrackInfoDialog(item, stationInfo);
  }

  private final Radio86442 owner;
  private final AudioItem item;
}
