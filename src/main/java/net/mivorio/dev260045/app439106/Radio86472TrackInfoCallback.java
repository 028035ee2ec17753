package net.mivorio.dev260045.app439106;

final class Radio86472TrackInfoCallback implements TrackInfoCallback {
    
    final Radio86472 radio;
    final AudioItem item;
    
    Radio86472TrackInfoCallback(Radio86472 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The timer is restarted after the fields are filled, so its countdown starts with dialog
        // 2 shown.
        radio.removeDialog(3);
        radio.stopTimer();
        radio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            // Without track info, artist, album and year are emptied so values from an earlier
            // track are not shown.
            radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.zeroizeTrackInfoStrings();
        radio.showingTrackInfo = true;
        radio.startTimer();
        radio.showDialog(2);
    }
}
