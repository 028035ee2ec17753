/*
 * Listens for stream info on one AudioItem: status -3 or -1 keeps the message in lastBadHtml, and
 * station info opens the track info dialog for that item.
 */
package net.mivorio.dev260045.app439106;

final class Radio86498$15 implements StreamInfoTask.DownloadListener {
	final Radio86498 this$0;
	final AudioItem val$item;

	Radio86498$15(Radio86498 paramRadio86498, AudioItem paramAudioItem)
	{
		this.this$0 = paramRadio86498; this.val$item = paramAudioItem;
	}
	@Override
	public final void onResult(String message, int taskStatus)
	{
		if ((-3 == taskStatus) || (taskStatus == -1))
			this.this$0.lastBadHtml = message;
	}
	@Override
	public final void onStationInfo(StationInfo stationInfo)
	{
		this.this$0.showTrackInfoDialog(this.val$item, stationInfo);
	}
}
