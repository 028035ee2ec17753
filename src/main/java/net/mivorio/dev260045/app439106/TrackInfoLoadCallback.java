package net.mivorio.dev260045.app439106;

/**
 * Fills the owner's track info fields from the loaded info and shows the info dialog for the item.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Radio86424 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Radio86424 radio_, AudioItem item_)
    {
        this.owner = radio_;
        this.item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        //dismiss accessing info dialog
        this.owner.removeDialog(3);

        // The lookup is done: the screen no longer holds its task or item.
        this.owner.infoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;

        // With no info the title and description from the item are still shown, with empty artist,
        // album and year.
        if (info != null)
        {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }
        else
        {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // showDialog prepares the dialog, which fills its views from the fields.
        this.owner.showDialog(2);
    }
}
