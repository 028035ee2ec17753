/*
 * Handles the track-info result for one AudioItem. It removes dialog 3, clears the owner's pending
 * task and item, fills the owner's track-info fields from the result and the item, and shows
 * dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86502$16
  implements TrackInfoCallback
{
  final Radio86502 owner;
  final AudioItem item;

  Radio86502$16(Radio86502 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no result, artist, album and year become empty strings rather than null.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // The flag is set before the scroll is reset and showDialog runs.
    this.owner.showingTrackInfo = true;
    this.owner.trackInfoScrollY = 0;
    this.owner.showDialog(2);
  }
}
