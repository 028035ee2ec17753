/*
 * Listener for one audio item's stream-info download: on status -3 or -1 it keeps the returned
 * content on the activity, and station info is shown for the item.
 */
package net.mivorio.dev260045.app439106;

final class Radio86495$15 implements StreamInfoTask.DownloadListener {
	final Radio86495 outer;
	final AudioItem item;
	

	Radio86495$15(Radio86495 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(String content, int status) {
		if (status == -3 || status == -1) outer.lastBadHtml = content;
	}
	
	
	@Override
	public final void onStationInfo(StationInfo info) {
		outer.showTrackInfo(item, info);
	}
}
