package com.fennodex.lagulawasindonesia;

/**
 * Runs the ScreenJobs checks on the Audio376355 screen with its title string and
 * audio376355_1.wav; unreadableToast returns null.
 */
public class Audio376355Test extends ScreenJobs<Audio376355> {
    @Override
    Class<Audio376355> screenClass() {
        return Audio376355.class;
    }

    @Override
    int titleResId() {
        return R.string.Audio376355_activity_title;
    }

    @Override
    String firstFile() {
        return "audio376355_1.wav";
    }

    @Override
    String unreadableToast() {
        return null;
    }
}
