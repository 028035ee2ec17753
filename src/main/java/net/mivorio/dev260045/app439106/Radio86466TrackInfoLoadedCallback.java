/*
 * Receives track info and copies artist, album and year from TrackInfo into Radio86466, blank when
 * the info is null, with title and description from the AudioItem. It then notifies, refreshes the
 * view and shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev260045.app439106;

final class Radio86466TrackInfoLoadedCallback implements TrackInfoCallback{

	final Radio86466 radio;
	final AudioItem item;

	Radio86466TrackInfoLoadedCallback(Radio86466 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo){

		radio.removeDialog(3);
		radio.resetTrackInfo();

		radio.trackTitle = item.title;
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		radio.notifyTrackInfoChanged();

		radio.showingTrackInfo = true;
		radio.updateTrackInfoView();
		radio.showDialog(2);
	}
}
