/*
 * Runnable that does the same reset and dialog switch as the track-info callback, but with no
 * lookup result. Title and description come from the item, artist, album and year are left blank,
 * and dialog 2 opens scrolled to the top.
 */
package net.mivorio.dev260045.app439106;

final class Radio86444$17 implements Runnable {
   final Radio86444 this$0;
   final AudioItem item;

   Radio86444$17(Radio86444 radio, AudioItem item) {
      this.this$0 = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
