package net.mivorio.dev260045.app439106;

/**
 * Shows the track info dialog with only the station's title and description and blank track
 * fields.
 */
final class ShowTrackInfoRunnable implements Runnable {

  final Radio86457 radio;
  final AudioItem station;

  ShowTrackInfoRunnable(Radio86457 radio86457, AudioItem audioitem) {
    radio = radio86457;
    station = audioitem;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = station.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = station.description;
    radio.refreshTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
