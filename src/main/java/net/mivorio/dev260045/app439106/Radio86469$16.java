/*
 * Callback for a track-info lookup on one audio item: it closes dialog 3, clears the pending task
 * and item on the outer activity, fills the track-info fields and opens dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86469$16 implements TrackInfoCallback {
   final AudioItem val$item;
   final Radio86469 this$0;

   Radio86469$16(Radio86469 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingTrackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null result leaves artist, album and year as empty strings rather than null, so the
      // dialog shows blank text for them.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.showingTrackInfo = true;
      // showDialog prepares the dialog, which fills its views from the fields.
      this.this$0.showDialog(2);
   }
}
