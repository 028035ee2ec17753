/*
 * Closes dialog 3, clears the pending task and item, fills the activity's track info fields from
 * one AudioItem's title and description with blank artist, album and year, then shows dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86498$17
	implements Runnable
{
	final Radio86498 this$0;
	final AudioItem val$item;

	Radio86498$17(Radio86498 paramRadio86498, AudioItem paramAudioItem)
	{
		this.this$0 = paramRadio86498; this.val$item = paramAudioItem;
	}
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);

		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;

		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.trackInfoScrollY = 0;

		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);
	}
}
