/*
 * Shows dialog 2 for the captured track with only title and description filled and every other
 * track-info field blank, after removing dialog 3 and clearing the pending task and item. The
 * result matches Radio86480$16 given a null result.
 */
package net.mivorio.dev260045.app439106;

final class Radio86480$17
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        // showDialog prepares the dialog, so it must follow the assignments.
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Radio86480 outer;
    final AudioItem track;

    Radio86480$17(Radio86480 radio86480, AudioItem audioItem)
    {
        super();
        outer = radio86480;
        track = audioItem;
    }
}
