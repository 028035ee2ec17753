package net.mivorio.dev260045.app439106;

/**
 * Shows the info dialog with item title and description only, using no track details.
 */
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
    Radio86460.access$5300(this.this$0);
    Radio86460.access$5500(this.this$0);
    this.this$0.infoItemTitle = this.val$currentItem.title;
    this.this$0.infoArtist = "";
    this.this$0.infoTitle = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoComment = "";
    this.this$0.infoItemDescription = this.val$currentItem.description;
    Radio86460.access$5000(this.this$0);
    // The ready flag is set before showDialog so the dialog can use the fields filled in above.
    this.this$0.infoReady = true;
    this.this$0.showDialog(2);
  }
}
