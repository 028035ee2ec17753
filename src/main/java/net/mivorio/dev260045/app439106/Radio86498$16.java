/*
 * Receives a track lookup result for one AudioItem, closes dialog 3, clears the pending task and
 * item, copies title, description and the result's artist, album and year into the activity, then
 * shows dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86498$16 implements TrackInfoCallback {
	final Radio86498 this$0;
	final AudioItem val$item;

	Radio86498$16(Radio86498 paramRadio86498, AudioItem paramAudioItem)
	{
		this.this$0 = paramRadio86498; this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);

		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;

		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result sets artist, album and year to empty strings, so no values from an earlier
		// item remain.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;

		this.this$0.trackInfoScrollY = 0;

		this.this$0.showingTrackInfo = true;

		// showDialog prepares the dialog, which fills its views from the fields.
		this.this$0.showDialog(2);
	}
}
