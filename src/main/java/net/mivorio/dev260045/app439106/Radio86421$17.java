/*
 * Shows the track info dialog for one audio item using only its title and description, with every
 * other track field set to empty.
 */
package net.mivorio.dev260045.app439106;

final class Radio86421$17 implements Runnable {
   final Radio86421 radio;
   final AudioItem item;

   Radio86421$17(Radio86421 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio86421.access$5300(this.radio);
      // Here access$5500 runs before the fields are filled, while the lookup callback calls it
      // after access$5000.
      Radio86421.access$5500(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio86421.access$5000(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
