/*
 * Fills Radio86480's track-info fields when a TrackInfoCallback delivers a result, then opens
 * dialog 2. It removes dialog 3 and clears the pending task and item first; title and description
 * always come from the captured track, while artist, album and year come from the result or become
 * empty strings when it is null.
 */
package net.mivorio.dev260045.app439106;

final class Radio86480$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = track.title;
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
		} else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Fields are set before showDialog, which prepares the dialog from them.
        outer.showDialog(2);
    }

    final Radio86480 outer;
    final AudioItem track;

    Radio86480$16(Radio86480 radio86480, AudioItem audioItem)
    {
        super();
        outer = radio86480;
        track = audioItem;
    }
}
