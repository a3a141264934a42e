package com.quavirex.poslib.deviceinterface;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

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
        beep(volume, durationInMillis, ToneGenerator.TONE_CDMA_HIGH_PBX_SS);
    }

    /**
     * Each call creates its own ToneGenerator and releases it once the tone has played, so none is
     * kept between beeps. Volume is on the ToneGenerator 0 to 100 scale.
     */
    public static void beep(int volume, int durationInMillis, int tone) {
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
        toneGenerator.startTone(tone, durationInMillis);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneGenerator.release();
            }
        }, durationInMillis);
    }
}
