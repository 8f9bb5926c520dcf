package com.fennodex.lagulawasindonesia;

/**
 * Runs the ScreenJobs checks on the Audio374693 screen with audio374693_1.wav; taggedArtist
 * returns an empty string and unreadableToast returns null.
 */
public class Audio374693Test extends ScreenJobs<Audio374693> {
    @Override
    Class<Audio374693> screenClass() {
        return Audio374693.class;
    }

    @Override
    int titleResId() {
        return R.string.Audio374693_activity_title;
    }

    @Override
    String firstFile() {
        return "audio374693_1.wav";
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
