package net.mivorio.dev260045.app439106;

final class Radio86472TrackInfoRunnable implements Runnable {
    
    final Radio86472 radio;
    final AudioItem item;
    
    Radio86472TrackInfoRunnable(Radio86472 radio, AudioItem item) {
        super();
        
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the track-info callback with no track info, except the timer restarts before the
        // fields are set.
        radio.removeDialog(3);
        radio.stopTimer();
        radio.startTimer();
        radio.trackInfoTitle = item.title;
        // Artist, album and year are cleared because this path has no track info to show.
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.zeroizeTrackInfoStrings();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
