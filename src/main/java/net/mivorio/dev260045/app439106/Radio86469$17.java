/*
 * Runnable that acts like a null track-info result for one audio item: it closes dialog 3, clears
 * the pending lookup, sets title and description from the item with the other fields empty, and
 * opens dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86469$17 implements Runnable {
   final AudioItem val$item;
   final Radio86469 this$0;

   Radio86469$17(Radio86469 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
