/*
 * Shows dialog 2 for an AudioItem without track details. It removes dialog 3, clears the pending
 * task and item, keeps only the item's title and description, and blanks the other fields.
 */
package net.mivorio.dev260045.app439106;

final class Radio86502$17
  implements Runnable
{
  final Radio86502 owner;
  final AudioItem item;

  Radio86502$17(Radio86502 radio, AudioItem audioItem)
  {
    this.owner = radio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.pendingTrackInfoItem = null;
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
