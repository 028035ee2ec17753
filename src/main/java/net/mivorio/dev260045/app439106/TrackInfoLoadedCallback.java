/*
 * Handles a finished track-info lookup. Like the fallback runnable, it clears Radio86433's pending
 * task and item and fills the trackInfo fields from the AudioItem, but it takes artist, album and
 * year from the TrackInfo. It then opens dialog 2, which shows those fields.
 */
package net.mivorio.dev260045.app439106;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Radio86433 radio;
  final AudioItem item;

  TrackInfoLoadedCallback(Radio86433 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.trackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (info != null) {
      this.radio.trackInfoArtist = info.artist;
      this.radio.trackInfoAlbum = info.album;
      this.radio.trackInfoYear = info.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    // showDialog prepares the dialog, which fills its views from the fields.
    this.radio.showDialog(2);
  }
}
