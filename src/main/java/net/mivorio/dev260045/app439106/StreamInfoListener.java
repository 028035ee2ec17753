/*
 * Receives the results of a stream info lookup for one item: some result codes record HTML on the
 * owner, and station info is passed on to the owner's showTrackInfo.
 */
package net.mivorio.dev260045.app439106;

final class StreamInfoListener implements StreamInfoTask.DownloadListener
{
    final Radio86424 owner;
    final AudioItem item;

    StreamInfoListener(Radio86424 radio_, AudioItem item_)
    {
        this.owner = radio_;
        this.item = item_;
    }

    @Override
    public final void onResult(String lastBadHtml_, int totalRead_)
    {
        // Only the codes -3 and -1 store the HTML; any other code leaves lastBadHtml unchanged.
        if (totalRead_ == -3 || totalRead_ == -1)
        {
            this.owner.lastBadHtml = lastBadHtml_;
        }
    }

    @Override
    public final void onStationInfo(StationInfo info_)
    {
        this.owner.showTrackInfo(this.item, info_);
    }
}
