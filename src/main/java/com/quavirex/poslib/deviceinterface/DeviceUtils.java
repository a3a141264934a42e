package com.quavirex.poslib.deviceinterface;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Provides some utility functions for device interaction
 */

public class DeviceUtils {

    /**
     * Uses volume 100 for 200 ms.
     */
    public static void beep() {
        beep(100, 200);
    }

    public static void beep(int volume, int durationInMillis) {
        beep(volume, durationInMillis, 74);
    }

    /**
     * Each call creates and releases its own ToneGenerator, so none is kept between beeps. Volume
     * is on the ToneGenerator 0 to 100 scale.
     */
    public static void beep(int volume, int durationInMillis, int tone) {
        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
        toneGenerator.startTone(tone, durationInMillis);
        toneGenerator.release();
    }
}
