/*
 * Runnable doing the same as the track info callback with no result: closes dialog 3, clears the
 * pending task, and shows dialog 2 with only the item's title and description.
 */
package net.mivorio.dev260045.app439106;

final class Radio86490$17 implements Runnable {
final Radio86490 owner;
final AudioItem item;

Radio86490$17(Radio86490 radio, AudioItem track) {
this.owner = radio;
this.item = track;
}

@Override // java.lang.Runnable
public final void run() {
owner.removeDialog(3);
owner.pendingTask = null;
owner.pendingTrackItem = null;
owner.trackInfoTitle = item.title;
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
owner.trackInfoScrollY = 0;
owner.showingTrackInfo = true;
owner.showDialog(2);
}
}
