/*
 * Fills the owner's track-info fields from the item alone, with title and description set and
 * artist, album, year and Shoutcast blanked, clears the pending task and item, then shows dialog
 * 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86463ShowInfoRunnable implements Runnable
{
  final Radio86463 owner;
  final AudioItem item;

  Radio86463ShowInfoRunnable(Radio86463 radio, AudioItem audioitem)
  {
    owner = radio;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Clearing the task and pending item marks the lookup as finished, so a new one can start.
    owner.trackInfoTask = null;
    owner.pendingTrackItem = null;
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
