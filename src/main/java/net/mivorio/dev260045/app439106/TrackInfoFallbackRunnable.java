/*
 * Shows track info built from the AudioItem alone. It closes dialog 3, clears the pending task and
 * item, takes title and description from the item, blanks the other fields, resets scrolling and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class TrackInfoFallbackRunnable implements Runnable {
  final Radio86433 radio;
  final AudioItem item;

  TrackInfoFallbackRunnable(Radio86433 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
