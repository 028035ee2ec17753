package net.mivorio.dev260045.app439106;

/**
 * Fills the radio's track info fields from a lookup result for one audio item, then removes dialog
 * 3 and shows dialog 2.
 */
final class Radio86421$16 implements TrackInfoCallback {
   final Radio86421 radio;
   final AudioItem item;

   Radio86421$16(Radio86421 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      Radio86421.access$5300(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and year set to empty strings so
      // no values from an earlier track remain.
      if(info != null) {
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
      Radio86421.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      Radio86421.access$5500(this.radio);
      this.radio.showDialog(2);
   }
}
