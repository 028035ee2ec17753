/*
 * Receives download results for one audio item and passes them on to the Radio86475 activity.
 */
package net.mivorio.dev260045.app439106;

final class Radio86475TrackDownloadListener
implements StreamInfoTask.DownloadListener
{
	final AudioItem	item;
	final Radio86475	radio;

	Radio86475TrackDownloadListener(Radio86475 radio1, AudioItem audioitem) {
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onResult(String s, int i) {
		// Only result codes -3 and -1 store the text in lastBadHtml; other codes are ignored.
		if (i == -3 || i == -1)
                        radio.lastBadHtml = s;
	}

	@Override
	public final void onStationInfo(StationInfo stationinfo) {
		// Forwards the station info together with the item captured at construction.
		radio.showTrackInfo(item, stationinfo);
	}
}
