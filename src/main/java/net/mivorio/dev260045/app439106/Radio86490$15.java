/*
 * Download listener for one Radio86490 and one AudioItem: status codes -3 and -1 keep the returned
 * HTML in the owner's lastBadHtml, and station info is shown for that item.
 */
package net.mivorio.dev260045.app439106;

final class Radio86490$15 implements StreamInfoTask.DownloadListener {
final Radio86490 owner;
final AudioItem item;

Radio86490$15(Radio86490 radio, AudioItem track) {
this.owner = radio;
this.item = track;
}

@Override // net.mivorio.dev260045.app439106.StreamInfoTask.DownloadListener
public final void onResult(String html, int statusCode) {
if (statusCode == -3 || statusCode == -1) {
owner.lastBadHtml = html;
}
}

@Override // net.mivorio.dev260045.app439106.StreamInfoTask.DownloadListener
public final void onStationInfo(StationInfo streamInfo) {
owner.showTrackInfo(item, streamInfo);
}
}
