package net.mivorio.dev260045.app439106;

// Referenced classes of package net.mivorio.dev260045.app439106:
//			Radio86439, AudioItem

final class Radio86439$16
	implements TrackInfoCallback
{

	final Radio86439 this$0;
	final AudioItem val$item;

	Radio86439$16(Radio86439 radio, AudioItem audioitem)
	{
		this$0 = radio;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		// With no track info the artist, album and year are cleared, so values from an earlier
		// track are never shown.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		// The fields are filled and the flag is set before dialog 2 is shown, so the dialog reads
		// the new track when showDialog prepares it. Dialog 3 is removed first.
		this$0.showDialog(2);
	}
}
