/*
 * Receives StreamInfoTask results for one track on behalf of Radio86480: error codes -3 and -1
 * keep the raw response in lastBadHtml, and station info is passed with the captured track to
 * showTrackInfo.
 */
package net.mivorio.dev260045.app439106;

final class Radio86480$15 implements StreamInfoTask.DownloadListener {
    final Radio86480 outer;

    final AudioItem track;

    Radio86480$15(Radio86480 radio86480, AudioItem audioItem)
    {
        outer = radio86480;
        track = audioItem;
    }

    @Override
    public final void onResult(String response, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = response;
    }

    @Override
    public final void onStationInfo(StationInfo stationInfo)
    {
        outer.showTrackInfo(track, stationInfo);
    }
}
