/*
 * Receives stream-info download results for one AudioItem on behalf of a Radio86502: error codes
 * -3 and -1 keep the returned HTML, and station info goes on to load track info.
 */
package net.mivorio.dev260045.app439106;

final class Radio86502$15
  implements StreamInfoTask.DownloadListener
{
  final Radio86502 owner;
  final AudioItem item;

  Radio86502$15(Radio86502 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.lastBadHtml = html;
  }

  @Override
  public final void onStationInfo(StationInfo stationInfo)
  {
    this.owner.loadTrackInfo(this.item, stationInfo);
  }
}
