/*
 * Runs the ScreenJobs checks on the Audio374670 screen with audio374670_1.wav, and leaves
 * unreadableToast to ScreenJobs.
 */
package com.fennodex.lagulawasindonesia;

public class Audio374670Test extends ScreenJobs<Audio374670> {
    @Override
    Class<Audio374670> screenClass() {
        return Audio374670.class;
    }

    @Override
    int titleResId() {
        return R.string.Audio374670_activity_title;
    }

    @Override
    String firstFile() {
        return "audio374670_1.wav";
    }
}
