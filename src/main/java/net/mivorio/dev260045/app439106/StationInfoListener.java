/*
 * Receives StreamInfoTask results for one AudioItem: station info is passed with the item to
 * radio.showTrackInfo, while result codes -3 and -1 store the HTML in radio.lastBadHtml.
 */
package net.mivorio.dev260045.app439106;

final class StationInfoListener implements StreamInfoTask.DownloadListener {

	final Radio86466 radio;
	final AudioItem item;

	StationInfoListener(Radio86466 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onStationInfo(StationInfo info){
		radio.showTrackInfo(item, info);
	}

	@Override
	public void onResult(String html, int reason){
		// keep the HTML only for these failure codes
		if (reason == -3 || reason == -1) {
			radio.lastBadHtml = html;
		}
	}
}
