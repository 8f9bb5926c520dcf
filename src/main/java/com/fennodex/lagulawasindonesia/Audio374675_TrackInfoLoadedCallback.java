/*
 * Turns a track-info lookup result for one item into the owner's track fields and replaces
 * progress dialog 3 with info dialog 2. The item captured at construction supplies the title and
 * description, and the info supplies artist, album and year. The scroll offset is reset to 0, so
 * the new dialog opens at its top.
 */
package com.fennodex.lagulawasindonesia;

/**
 * Shows the player once the track information is available.
 */
final class Audio374675_TrackInfoLoadedCallback implements TrackInfoCallback {
  final Audio374675 owner;
  final AudioItem item;

  Audio374675_TrackInfoLoadedCallback(Audio374675 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Every track field is set before showingTrackInfo is raised and dialog 2 is shown. Empty strings
    // stand in for missing info.
    owner.removeDialog(3);
    // Clearing the task and the item marks the lookup as finished before the dialogs change, so a
    // state save after this point does not restart it.
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
    owner.trackInfoTitle = item.title;
    // The track information may be missing
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Cleared even when track info is present.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
