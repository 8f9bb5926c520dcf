package com.fennodex.lagulawasindonesia;

/**
 * Runs the ScreenJobs checks on the Audio374675 screen with audio374675_1.wav; taggedArtist
 * returns an empty string and unreadableToast returns null.
 */
public class Audio374675Test extends ScreenJobs<Audio374675> {
    @Override
    Class<Audio374675> screenClass() {
        return Audio374675.class;
    }

    @Override
    int titleResId() {
        return R.string.Audio374675_activity_title;
    }

    @Override
    String firstFile() {
        return "audio374675_1.wav";
    }

    @Override
    String taggedArtist() {
        return "";
    }

    @Override
    String unreadableToast() {
        return null;
    }
}
