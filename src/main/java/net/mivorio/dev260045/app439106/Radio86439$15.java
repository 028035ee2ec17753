/*
 * Listens to a stream-info download for one item: results with response code -3 or -1 keep the raw
 * text on the activity, and station info is shown for the item.
 */
package net.mivorio.dev260045.app439106;

// Referenced classes of package net.mivorio.dev260045.app439106:
//			Radio86439, AudioItem

final class Radio86439$15
	implements StreamInfoTask.DownloadListener
{

	final Radio86439 this$0;
	final AudioItem val$item;

	Radio86439$15(Radio86439 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void onResult(String info, int responseCode)
	{
		if (responseCode == -3 || responseCode == -1)
		{
			this$0.lastBadHtml = info;
		}
	}

	@Override
	public final void onStationInfo(StationInfo info)
	{
		this$0.showTrackInfo(val$item, info);
	}
}
