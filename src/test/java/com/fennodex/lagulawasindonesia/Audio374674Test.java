package com.fennodex.lagulawasindonesia;

/**
 * Runs the ScreenJobs checks on the Audio374674 screen with its title string and
 * audio374674_1.wav; unreadableToast returns null.
 */
public class Audio374674Test extends ScreenJobs<Audio374674> {
    @Override
    Class<Audio374674> screenClass() {
        return Audio374674.class;
    }

    @Override
    int titleResId() {
        return R.string.Audio374674_activity_title;
    }

    @Override
    String firstFile() {
        return "audio374674_1.wav";
    }

    @Override
    String unreadableToast() {
        return null;
    }
}
