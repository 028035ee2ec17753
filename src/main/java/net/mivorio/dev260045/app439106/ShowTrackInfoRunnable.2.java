package net.mivorio.dev260045.app439106;

/**
 * Shows track info using only the item's own title and description, leaving every lookup field
 * empty.
 */
final class ShowTrackInfoRunnable implements Runnable {
  ShowTrackInfoRunnable(Radio86442 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.stopProgressDialog();
    owner.showMenuButton();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.displayTrackInfo();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  private final Radio86442 owner;
  private final AudioItem item;
}
