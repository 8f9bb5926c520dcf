package com.fennodex.lagulawasindonesia;

/**
 * Shows the player without any track information.
 */
final class Audio374675$18 implements Runnable {
  final Audio374675 owner;
  final AudioItem item;

  Audio374675$18(Audio374675 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Same steps as Audio374675$17 with no track info, except scheduleWakeLocks runs before the
   * track fields are set.
   */
  @Override
  public void run() {
    owner.removeDialog(3);
    owner.setNoTrackInfo();
    owner.scheduleWakeLocks();
    owner.trackUri = item.uri;
    owner.trackTitle = "";
    owner.trackAuthor = "";
    owner.trackDescription = "";
    owner.trackNotes = "";
    owner.trackType = item.type;
    owner.setCurrentTrackUriOrId();
    owner.trackInfoSet = true;
    owner.showDialog(2);
  }
}
