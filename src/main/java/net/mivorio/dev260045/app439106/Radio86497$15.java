/*
 * Listens to a stream info download for one AudioItem: it stores the raw text of results with code
 * -3 or -1 on the activity, and passes station info to showTrackInfo with that item.
 */
package net.mivorio.dev260045.app439106;

final class Radio86497$15 implements StreamInfoTask.DownloadListener {
	final Radio86497 radio;
	final AudioItem val$item;

	 Radio86497$15(Radio86497 radio, AudioItem audioitem) {
		 this.radio = radio;
		 val$item = audioitem;
	}

	@Override
	public final void onResult(String s, int i) {
		if (i == -3 || i == -1) {
			radio.lastBadHtml = s;
		}
	}

	@Override
	public final void onStationInfo(StationInfo stationinfo) {
		radio.showTrackInfo(val$item, stationinfo);
	}
}
