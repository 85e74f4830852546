/*
 * Launches the activity with a 480 by 800 dp display at mdpi density and checks the device screen
 * size, the center key mapping and the horizontal scale that launch sets up for that size.
 */
package com.ea.android.eadroid.core;

import static org.junit.Assert.assertEquals;

import com.ea.android.eadroid.plugin.device.MIDPDevice;
import com.ea.android.eadroid.plugin.vd.DefaultVirtualDevice;
import com.ea.product.tlol.EaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DeviceLoaderTest {

    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void theDeviceIsConfiguredFromTheFileForTheDisplaySize() {
        Robolectric.buildActivity(EaActivity.class).setup();

        // At mdpi one dp is one pixel, so the expected 480 by 800 match the qualifier sizes
        // exactly and a scale of 1.0 means no stretching.
        assertEquals(480, MIDPDevice.screenWidth);
        assertEquals(800, MIDPDevice.screenHeight);
        assertEquals(-5, DeviceLoader.NativeInput.mapKeyCode(android.view.KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(1.0f, DefaultVirtualDevice.scaleX, 0f);
    }
}
