package net.mivorio.dev260045.app439106;

final class TrackInfoReadyCallback
  implements TrackMetadataCallback
{
  private final Radio86449 owner;
  private final AudioItem item;

  TrackInfoReadyCallback(Radio86449 radio86449, AudioItem audioitem)
  {
    owner = radio86449;
    item = audioitem;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown with the gathered track info.
    owner.removeDialog(3);
    Radio86449.access$5300(owner);
    owner.trackInfoTitle = item.title;
    if (metadata != null)
    {
      owner.trackInfoArtist = metadata.artist;
      owner.trackInfoAlbum = metadata.album;
      owner.trackInfoYear = metadata.year;
    }
    else
    {
      // Without metadata the fields are set to empty strings rather than left holding the previous
      // track's values.
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Radio86449.access$5000(owner);
    // Set before access$5500 and showDialog so they see the info as ready.
    owner.trackInfoReady = true;
    Radio86449.access$5500(owner);
    owner.showDialog(2);
  }
}
