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
  this.this$0.trackInfoTask = null;
  this.this$0.pendingTrackInfoItem = null;
  this.this$0.trackInfoTitle = this.val$currentItem.title;
  // A null result still opens the dialog, with empty artist, album and year fields.
  if (paramTrackInfo != null) {
   this.this$0.trackInfoArtist = paramTrackInfo.artist;
   this.this$0.trackInfoYear = paramTrackInfo.year;
   this.this$0.trackInfoAlbum = paramTrackInfo.album;
  } else {
   this.this$0.trackInfoArtist = "";
   this.this$0.trackInfoYear = "";
   this.this$0.trackInfoAlbum = "";
  }
  this.this$0.trackInfoShoutcast = "";
  this.this$0.trackInfoDescription = this.val$currentItem.description;
  this.this$0.trackInfoScrollY = 0;
  this.this$0.showingTrackInfo = true;
  // showDialog prepares the dialog, which fills its views from the fields.
  this.this$0.showDialog(2);
 }
}
