/*
 * Listener for a stream-info download tied to one audio item: it keeps the raw result on the outer
 * Radio86469 for status codes -3 and -1, and shows the station info for that item.
 */
package net.mivorio.dev260045.app439106;

final class Radio86469$15 implements StreamInfoTask.DownloadListener {
   final AudioItem val$item;
   final Radio86469 this$0;

   Radio86469$15(Radio86469 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onResult(String result, int statusCode) {
      if(statusCode == -3 || statusCode == -1) {
         this.this$0.lastBadHtml = result;
      }

   }

   @Override
   public final void onStationInfo(StationInfo result) {
      this.this$0.showTrackInfo(this.val$item, result);
   }
}
