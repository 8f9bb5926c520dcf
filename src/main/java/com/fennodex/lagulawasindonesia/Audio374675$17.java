package com.fennodex.lagulawasindonesia;

/**
 * Shows the player once the track information is available.
 */
final class Audio374675$17 implements TrackInfoCallback {
  final Audio374675 owner;
  final AudioItem item;

  Audio374675$17(Audio374675 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Every track field is set before trackInfoSet is raised and dialog 2 is shown. Empty strings
    // stand in for missing info.
    owner.removeDialog(3);
    owner.setNoTrackInfo();
    owner.trackUri = item.uri;
    // The track information may be missing
    if (trackInfo != null) {
      owner.trackTitle = trackInfo.title;
      owner.trackAuthor = trackInfo.author;
      owner.trackDescription = trackInfo.description;
    }
    else {
      owner.trackTitle = "";
      owner.trackAuthor = "";
      owner.trackDescription = "";
    }
    // Cleared even when track info is present.
    owner.trackNotes = "";
    owner.trackType = item.type;
    owner.setCurrentTrackUriOrId();
    owner.trackInfoSet = true;
    owner.scheduleWakeLocks();
    owner.showDialog(2);
  }
}
