package com.fennodex.lagulawasindonesia;

/**
 * Runs the ScreenJobs checks on the Audio376358 screen with audio376358_1.wav; taggedArtist is an
 * empty string and unreadableToast is "No track info found.".
 */
public class Audio376358Test extends ScreenJobs<Audio376358> {
    @Override
    Class<Audio376358> screenClass() {
        return Audio376358.class;
    }

    @Override
    int titleResId() {
        return R.string.Audio376358_activity_title;
    }

    @Override
    String firstFile() {
        return "audio376358_1.wav";
    }

    @Override
    String taggedArtist() {
        return "";
    }

    @Override
    String unreadableToast() {
        return "No track info found.";
    }
}
