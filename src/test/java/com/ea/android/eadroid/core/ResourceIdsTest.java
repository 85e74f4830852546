/*
 * Checks that the fixed ids in ResourceIds name the expected resource entries, and that the
 * 800x480 device file loads as Java properties with the expected values.
 */
package com.ea.android.eadroid.core;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.io.InputStream;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void deviceFilesAreAtThePinnedIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("device", res.getResourceEntryName(ResourceIds.device));
        assertEquals("device960x640_qhd10", res.getResourceEntryName(ResourceIds.device960x640_qhd10));
        assertEquals("video", res.getResourceEntryName(ResourceIds.video));
        Properties props = new Properties();
        // The raw resource is a properties file; screen.height is 800 and key.SELECT is -5, the
        // same code DeviceLoaderTest expects for the center key.
        try (InputStream in = res.openRawResource(ResourceIds.device800x480_wvga)) {
            props.load(in);
        }
        assertEquals("800", props.getProperty("screen.height"));
        assertEquals("-5", props.getProperty("key.SELECT"));
    }
}
