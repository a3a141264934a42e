/*
 * Checks that DeviceUtils.beep() plays a tone through ToneGenerator, taking the first tone
 * ShadowToneGenerator recorded and asserting its type is TONE_CDMA_HIGH_PBX_SS and its duration
 * 200 ms.
 */
package com.quavirex.poslib.deviceinterface;

import static org.junit.Assert.assertEquals;

import android.media.ToneGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void beepPlaysTheHighPbxToneFor200Milliseconds() {
        DeviceUtils.beep();

        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(ToneGenerator.TONE_CDMA_HIGH_PBX_SS, tone.type());
        assertEquals(Duration.ofMillis(200), tone.duration());
    }
}
