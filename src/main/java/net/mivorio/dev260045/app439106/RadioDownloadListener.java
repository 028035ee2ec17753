/*
 * Gets the results of a StreamInfoTask download for one AudioItem and passes them to Radio86430:
 * status codes -3 and -1 keep the returned HTML in lastBadHtml, and station info goes to
 * showTrackInfo along with the item.
 */
package net.mivorio.dev260045.app439106;

final class RadioDownloadListener implements StreamInfoTask.DownloadListener {

	final Radio86430 radio;
	final AudioItem item;

	RadioDownloadListener(Radio86430 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(String html, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		radio.showTrackInfo(item, stationInfo);
	}
}
