/*
 * Shows the track-info dialog for one audio item with no looked-up details: it removes dialog 3,
 * clears loading, takes title and description from the item, blanks the other fields, refreshes
 * the views and opens dialog 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86491$17 implements Runnable {
	final Radio86491 this$0;
	
	Radio86491$17(Radio86491 this$0, final AudioItem item){
		this.this$0 = this$0;
		this.item = item;
	}
	private final AudioItem item;
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearLoadingState();
        this$0.hideTrackInfo();
        this$0.trackTitle  = item.title;
        this$0.trackArtist  = "";
        this$0.trackAlbum  = "";
        this$0.trackYear  = "";
        this$0.trackShoutcast  = "";
        this$0.trackDescription  = item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo  = true;
        this$0.showDialog(2);
    }
}
