/*
 * Receives the outcome of a track-info lookup for one audio item and copies it into the owner's
 * fields, falling back to empty strings when no info came back. It then clears the pending lookup
 * state and shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev260045.app439106;

final class Radio86463TrackInfoCallback implements TrackInfoCallback
{

    final Radio86463 owner;
    final AudioItem item;

    Radio86463TrackInfoCallback(Radio86463 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with title and description only.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is blank on both paths.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // showDialog prepares the dialog, which fills its views from the fields.
        owner.showDialog(2);
    }
}
