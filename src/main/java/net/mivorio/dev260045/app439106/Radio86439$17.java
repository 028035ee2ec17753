/*
 * Shows dialog 2 for the item with only its title and description, the other track fields blank,
 * after removing dialog 3 and clearing the pending task and item so the fields are set before the
 * dialog reads them.
 */
package net.mivorio.dev260045.app439106;

// Referenced classes of package net.mivorio.dev260045.app439106:
//			Radio86439, AudioItem

final class Radio86439$17
	implements Runnable
{

	final Radio86439 this$0;
	final AudioItem val$item;

	Radio86439$17(Radio86439 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
