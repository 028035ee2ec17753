package net.mivorio.dev260045.app439106;

/**
 * Fills the track info dialog for one station from a lookup result, using empty fields when none
 * came back.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

  final Radio86457 radio;
  final AudioItem station;

  TrackInfoLoadedCallback(Radio86457 radio86457, AudioItem audioitem) {
    radio = radio86457;
    station = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    // Dialog 3 is dismissed before dialog 2 is shown with the new info.
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = station.title;
    if (trackinfo != null) {
      radio.trackArtist = trackinfo.artist;
      radio.trackAlbum = trackinfo.album;
      radio.trackYear = trackinfo.year;
    } else {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = station.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    // Here the dialog is prepared after the fields are set, unlike ShowTrackInfoRunnable, which
    // prepares it before setting them.
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
