package net.mivorio.dev260045.app439106;

final class TrackInfoDownloadListener
  implements StationInfoFetcher.Listener
{
  private final Radio86449 owner;
  private final AudioItem item;

  TrackInfoDownloadListener(Radio86449 radio86449, AudioItem audioitem)
  {
    owner = radio86449;
    item = audioitem;
  }

  @Override
  public final void onStatus(String html, int status)
  {
    // Only statuses -3 and -1 keep the html on the owner; any other status leaves lastBadHtml as
    // it was.
    if ((status == -3) || (status == -1))
      owner.lastBadHtml = html;
  }

  @Override
  public final void onStationInfo(StationInfo stationInfo)
  {
    Radio86449.access$3100(owner, item, stationInfo);
  }
}
