/*
 * Runs the ScreenJobs checks on the Audio374140 screen with its title string and
 * audio374140_1.wav; unreadableToast returns null.
 */
package com.fennodex.lagulawasindonesia;

public class Audio374140Test extends ScreenJobs<Audio374140> {
    @Override
    Class<Audio374140> screenClass() {
        return Audio374140.class;
    }

    @Override
    int titleResId() {
        return R.string.Audio374140_activity_title;
    }

    @Override
    String firstFile() {
        return "audio374140_1.wav";
    }

    @Override
    String unreadableToast() {
        return null;
    }
}
