/*
 * Handles a finished track-info lookup: it closes dialog 3, clears the owner's pending task and
 * item, fills the track-info fields, then opens dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86501TrackInfoCallback implements TrackInfoCallback {

    private final Radio86501 owner;
    private final AudioItem item;

    Radio86501TrackInfoCallback(final Radio86501 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        
        // A null TrackInfo still shows the dialog, with the title and description from the item
        // and the artist, album and year left empty.
        if(info != null){
        	owner.trackInfoArtist = info.artist;
        	owner.trackInfoAlbum = info.album;

        	owner.trackInfoYear = info.year;
        }
        else {
        	owner.trackInfoArtist = "";
        	owner.trackInfoAlbum = "";
        	owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        // The scroll position is reset so the new info starts at the top.
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
    }
}
