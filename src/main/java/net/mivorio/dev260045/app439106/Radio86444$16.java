/*
 * Callback that, once the track lookup ends, removes dialog 3 and clears the pending task and item
 * on Radio86444. It then fills the trackInfo fields from the item and the result, and opens dialog
 * 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86444$16 implements TrackInfoCallback {
   final Radio86444 this$0;
   final AudioItem item;

   Radio86444$16(Radio86444 radio, AudioItem item) {
      this.this$0 = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackItem = null;
      this.this$0.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         // A null result still opens the dialog, with artist, album and year blank, so only the
         // item's title and description are shown.
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      // The scroll position is reset so the dialog opens at the top.
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
