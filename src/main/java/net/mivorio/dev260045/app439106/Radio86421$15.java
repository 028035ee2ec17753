/*
 * Takes the result of a station info download for one audio item, passing the info and item to the
 * radio and keeping the HTML of failed responses.
 */
package net.mivorio.dev260045.app439106;

final class Radio86421$15 implements StreamInfoTask.DownloadListener {
   final Radio86421 radio;
   final AudioItem item;

   Radio86421$15(Radio86421 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStatus(String html, int code) {
      // Only codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
      if(code == -3 || code == -1) {
         this.radio.lastBadHtml = html;
      }

   }

   @Override
   public final void onStationInfo(StationInfo info) {
      Radio86421.access$3100(this.radio, this.item, info);
   }
}
