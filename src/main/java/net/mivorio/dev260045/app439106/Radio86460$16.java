package net.mivorio.dev260045.app439106;

/**
 * Shows the track info dialog once track details arrive.
 */
final class Radio86460$16 implements TrackInfoCallback
{
 final Radio86460 this$0;
 final AudioItem val$currentItem;

 Radio86460$16(Radio86460 paramRadio86460, AudioItem paramAudioItem)
 {
  this.this$0 = paramRadio86460;
  this.val$currentItem = paramAudioItem;
 }

 @Override
 public final void onTrackInfo(TrackInfo paramTrackInfo)
 {
  this.this$0.removeDialog(3);
  Radio86460.access$5300(this.this$0);
  this.this$0.infoItemTitle = this.val$currentItem.title;
  // A null result still opens the dialog, with empty artist, title and album fields.
  if (paramTrackInfo != null) {
   this.this$0.infoArtist = paramTrackInfo.artist;
   this.this$0.infoTitle = paramTrackInfo.title;
   this.this$0.infoAlbum = paramTrackInfo.album;
  } else {
   this.this$0.infoArtist = "";
   this.this$0.infoTitle = "";
   this.this$0.infoAlbum = "";
  }
  this.this$0.infoComment = "";
  this.this$0.infoItemDescription = this.val$currentItem.description;
  Radio86460.access$5000(this.this$0);
  this.this$0.infoReady = true;
  Radio86460.access$5500(this.this$0);
  this.this$0.showDialog(2);
 }
}
