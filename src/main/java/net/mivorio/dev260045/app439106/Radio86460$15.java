/*
 * Receives stream info results for one audio item. Raw text that comes with result codes -3 or -1
 * is kept in the activity's lastBadHtml, and station info is shown for the item captured when the
 * listener was created.
 */
package net.mivorio.dev260045.app439106;

final class Radio86460$15 implements StreamInfoTask.DownloadListener
{
 final Radio86460 this$0;
 final AudioItem val$currentItem;

 Radio86460$15(Radio86460 paramRadio86460, AudioItem paramAudioItem)
 {
  this.this$0 = paramRadio86460;
  this.val$currentItem = paramAudioItem;
 }

 @Override
 public final void onResult(String paramString, int paramInt) {
  if ((paramInt == -3) || (paramInt == -1))
   this.this$0.lastBadHtml = paramString;
 }

 @Override
 public final void onStationInfo(StationInfo paramStationInfo)
 {
  this.this$0.showTrackInfo(this.val$currentItem, paramStationInfo);
 }
}
