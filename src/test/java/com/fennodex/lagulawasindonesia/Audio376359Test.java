package com.fennodex.lagulawasindonesia;

/**
 * Runs the ScreenJobs checks on the Audio376359 screen with audio376359_1.wav; both taggedArtist
 * and unreadableToast return an empty string rather than null.
 */
public class Audio376359Test extends ScreenJobs<Audio376359> {
    @Override
    Class<Audio376359> screenClass() {
        return Audio376359.class;
    }

    @Override
    int titleResId() {
        return R.string.Audio376359_activity_title;
    }

    @Override
    String firstFile() {
        return "audio376359_1.wav";
    }

    @Override
    String taggedArtist() {
        return "";
    }

    @Override
    String unreadableToast() {
        return "";
    }
}
