/*
 * Runnable that shows the track info dialog for the captured item with only its title and
 * description. It closes dialog 3, clears the pending track info task and item, blanks the artist,
 * year, album and shoutcast fields, resets the scroll position, and then opens dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86460$17
  implements Runnable
{
  final Radio86460 this$0;
  final AudioItem val$currentItem;

  Radio86460$17(Radio86460 paramRadio86460, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio86460;
    this.val$currentItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$currentItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$currentItem.description;
    this.this$0.trackInfoScrollY = 0;
    // The showing flag is set before showDialog so the dialog can use the fields filled in above.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
