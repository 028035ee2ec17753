/*
 * Fills Radio86466's track fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast, then notifies and shows dialog 2 after removing dialog 3. The view is refreshed right
 * after the reset, before the new fields are written.
 */
package net.mivorio.dev260045.app439106;

final class Radio86466TrackInfoFallbackRunnable implements Runnable{

	final Radio86466 radio;
	final AudioItem item;

	Radio86466TrackInfoFallbackRunnable(Radio86466 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run(){

		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.updateTrackInfoView();

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		radio.notifyTrackInfoChanged();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
