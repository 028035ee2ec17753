/*
 * Feeds stream download results for one audio item back to its Radio86463 owner: the result string
 * for codes -3 and -1 is stored on the owner, and station info triggers showTrackInfo for the
 * item.
 */
package net.mivorio.dev260045.app439106;

import net.mivorio.dev260045.app439106.StreamInfoTask.DownloadListener;

final class Radio86463DownloadListener implements DownloadListener
{
  final Radio86463 owner;
  final AudioItem item;

  Radio86463DownloadListener(Radio86463 radio, AudioItem audioitem)
  {
    owner = radio;
    item = audioitem;
  }

  @Override
  public final void onResult(String s, int i)
  {
    // Other result codes are ignored and leave lastBadHtml as it was.
    if(i == -3 || i == -1)
      owner.lastBadHtml = s;
  }

  @Override
  public final void onStationInfo(StationInfo stationinfo)
  {
    owner.showTrackInfo(item, stationinfo);
  }
}
