/*
 * Track info callback that closes dialog 3, clears the pending task and item, fills the owner's
 * track info fields from the item and the result, resets the scroll to the top, then shows dialog
 * 2.
 */
package net.mivorio.dev260045.app439106;

final class Radio86490$16 implements TrackInfoCallback {
final Radio86490 owner;
final AudioItem item;

Radio86490$16(Radio86490 radio, AudioItem track) {
this.owner = radio;
this.item = track;
}

@Override // net.mivorio.dev260045.app439106.TrackInfoCallback
public final void onTrackInfo(TrackInfo trackInfo) {
owner.removeDialog(3);
owner.pendingTask = null;
owner.pendingTrackItem = null;
owner.trackInfoTitle = item.title;
// A null result blanks artist, album and year rather than keeping values from an earlier track.
if (trackInfo != null) {
owner.trackInfoArtist = trackInfo.artist;
owner.trackInfoAlbum = trackInfo.album;
owner.trackInfoYear = trackInfo.year;
} else {
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
}
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
owner.trackInfoScrollY = 0;
owner.showingTrackInfo = true;
// showDialog prepares the dialog, which fills its views from the fields.
owner.showDialog(2);
}
}
