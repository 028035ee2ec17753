/*
 * Download listener for one AudioItem that keeps the returned HTML on the activity when the error
 * code is -1 or -3, and shows track info for the item when station info arrives.
 */
package net.mivorio.dev260045.app439106;

final class Radio86485$15 implements StreamInfoTask.DownloadListener {
	final Radio86485 radio;

	final AudioItem item;

	Radio86485$15(Radio86485 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(final String html, final int errorCode) {
		if (errorCode == -1 || errorCode == -3) {
			radio.lastBadHtml = html;
		}
	}

	@Override
	public final void onStationInfo(StationInfo stationInfo) {
		radio.showTrackInfo(item, stationInfo);
	}
}
