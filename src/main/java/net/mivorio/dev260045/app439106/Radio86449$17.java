package net.mivorio.dev260045.app439106;

final class TrackInfoFallbackRunnable
  implements Runnable
{
  private final Radio86449 owner;
  private final AudioItem item;

  TrackInfoFallbackRunnable(Radio86449 radio86449, AudioItem audioitem)
  {
    owner = radio86449;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Radio86449.access$5300(owner);
    // Runs before the fields are filled, unlike in TrackInfoReadyCallback, where it runs after
    // trackInfoReady is set.
    Radio86449.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio86449.access$5000(owner);
    owner.trackInfoReady = true;
    owner.showDialog(2);
  }
}
