/*
 * Download listener for track info on one audio item: on result code -3 or -1 it stores the HTML
 * in the owner's lastBadHtml, and it passes station info with the stored item to showTrackInfo.
 */
package net.mivorio.dev260045.app439106;

final class Radio86491$15 implements TrackInfoTask.DownloadListener {
	final Radio86491 this$0;
	
	Radio86491$15(Radio86491 radio, final AudioItem audioItem){
		this$0 = radio;
		item = audioItem;
	}
	
	private final AudioItem item;
    @Override
    public final void onHtmlLoaded(java.lang.String html, int code)
    {
        if ((code  == -3)
                || (code  == -1))
        {
            this$0.lastBadHtml  = html;
        }
    }
    
    @Override
    public final void onStationInfo(StationInfo info)
    {
        this$0.showTrackInfo(item,  info);
    }
}
