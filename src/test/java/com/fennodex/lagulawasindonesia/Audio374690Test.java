package com.fennodex.lagulawasindonesia;

/**
 * Runs the ScreenJobs checks on the Audio374690 screen with its title string and
 * audio374690_1.wav; unreadableToast returns null.
 */
public class Audio374690Test extends ScreenJobs<Audio374690> {
    @Override
    Class<Audio374690> screenClass() {
        return Audio374690.class;
    }

    @Override
    int titleResId() {
        return R.string.Audio374690_activity_title;
    }

    @Override
    String firstFile() {
        return "audio374690_1.wav";
    }

    @Override
    String unreadableToast() {
        return null;
    }
}
