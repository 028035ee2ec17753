/*
 * Listener bound to one Radio86444 and one AudioItem. For error code -3 or -1 it keeps the
 * response text in lastBadHtml, and it passes any StationInfo received, with the item, to
 * showTrackInfo.
 */
package net.mivorio.dev260045.app439106;

final class Radio86444$15 implements StreamInfoTask.DownloadListener {
   final Radio86444 this$0;
   final AudioItem item;

   Radio86444$15(Radio86444 radio, AudioItem item) {
      this.this$0 = radio;
      this.item = item;
   }

   @Override
   public final void onResult(String response, int errorCode) {
      if (errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = response;
      }
   }

   @Override
   public final void onStationInfo(StationInfo station) {
      this.this$0.showTrackInfo(this.item, station);
   }
}
