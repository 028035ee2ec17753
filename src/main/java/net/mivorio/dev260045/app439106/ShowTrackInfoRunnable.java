/*
 * Opens the track info dialog for an item using only the item's own title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package net.mivorio.dev260045.app439106;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio86424 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio86424 radio_, AudioItem item_)
    {
        this.owner = radio_;
        this.item = item_;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and clears the owner's pending lookup before filling the fields that
        // dialog 2 displays.
        this.owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The scroll offset is reset so the dialog opens at the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
