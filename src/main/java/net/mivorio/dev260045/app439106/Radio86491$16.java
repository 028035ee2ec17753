/*
 * Track-info callback for one audio item: it removes dialog 3, clears the loading state, copies
 * the item's title and description and the retrieved artist, album and year into the owning
 * Radio86491's fields, refreshes the views and shows dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86491$16 implements net.mivorio.dev260045.app439106.TrackInfoCallback {
	final Radio86491 this$0;
	
	Radio86491$16(Radio86491 this$0, final AudioItem item){
		this.this$0 = this$0;
		this.item = item;
	}
	private final AudioItem item;
    @Override
    public final void onTrackInfo(net.mivorio.dev260045.app439106.TrackInfo retrieved)
    {
        this$0.removeDialog(3);
        this$0.clearLoadingState();
        this$0.trackTitle  = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (retrieved != null)
        {
            this$0.trackArtist  = retrieved.artist;
            this$0.trackAlbum  = retrieved.album;
            this$0.trackYear  = retrieved.year;
        }
        else
        {
            this$0.trackArtist  = "";
            this$0.trackAlbum  = "";
            this$0.trackYear  = "";
        }
        this$0.trackShoutcast  = "";
        this$0.trackDescription  = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo  = true;
        this$0.hideTrackInfo();
        this$0.showDialog(2);
    }
}
