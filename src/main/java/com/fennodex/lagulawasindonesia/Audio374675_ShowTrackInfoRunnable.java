/*
 * Runnable that replaces progress dialog 3 with info dialog 2 and fills the owner's track fields
 * from the item alone. It nulls the owner's pending task and item first, so the finished lookup no
 * longer counts as pending when state is saved.
 */
package com.fennodex.lagulawasindonesia;

/**
 * Shows the player without any track information.
 */
final class Audio374675_ShowTrackInfoRunnable implements Runnable {
  final Audio374675 owner;
  final AudioItem item;

  Audio374675_ShowTrackInfoRunnable(Audio374675 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Same steps as Audio374675_TrackInfoLoadedCallback with no track info.
   */
  @Override
  public void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null;
    owner.trackInfoItem = null;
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
