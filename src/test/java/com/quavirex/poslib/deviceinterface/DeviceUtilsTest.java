package com.quavirex.poslib.deviceinterface;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void beepPlaysTone74For200Milliseconds() {
        DeviceUtils.beep();

        ShadowToneGenerator.Tone tone = ShadowToneGenerator.getPlayedTones().get(0);
        assertEquals(74, tone.type());
        assertEquals(Duration.ofMillis(200), tone.duration());
    }
}
