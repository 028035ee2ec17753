package net.mivorio.dev260045.app439106;

/**
 * Fills the owner's track info fields from a lookup result and shows dialog 2 in place of progress
 * dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

  TrackInfoLoadedCallback(Radio86442 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.stopProgressDialog();
    owner.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left empty.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.displayTrackInfo();
    owner.showingTrackInfo = true;
    owner.showMenuButton();
    owner.showDialog(2);
  }

  private final Radio86442 owner;
  private final AudioItem item;
}
