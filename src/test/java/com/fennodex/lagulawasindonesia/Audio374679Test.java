package com.fennodex.lagulawasindonesia;

/**
 * Runs the ScreenJobs checks on the Audio374679 screen with its title string and
 * audio374679_1.wav; unreadableToast returns null.
 */
public class Audio374679Test extends ScreenJobs<Audio374679> {
    @Override
    Class<Audio374679> screenClass() {
        return Audio374679.class;
    }

    @Override
    int titleResId() {
        return R.string.Audio374679_activity_title;
    }

    @Override
    String firstFile() {
        return "audio374679_1.wav";
    }

    @Override
    String unreadableToast() {
        return null;
    }
}
