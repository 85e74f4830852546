package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.product.tlol.EaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The files are in src/test/resources: nettest.bprp (greet=hello, size=12), nettest.cxml (keys id
 * and name) and nettest.pack (role.cxml and limits.bprp).
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceCacheTest {

    private static boolean started;

    /**
     * Console, which these classes log to, is built on the running activity, so the program is
     * started first, as it starts on a phone.
     */
    @Before
    public void startTheProgram() {
        if (!started) {
            Robolectric.buildActivity(EaActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            started = true;
        }
    }

    @Test
    public void propertyBundleIsLoadedFromTheClassPath() {
        PropertyBundle bundle = (PropertyBundle) ResourceCache.instance.getResourceDirect("nettest.bprp");

        assertEquals("hello", bundle.getString("greet", null));
        assertEquals(12, bundle.getInt("size", -1));
        assertEquals(1, bundle.cacheLevel);
    }

    @Test
    public void stringTableKeepsItsKeysInFileOrder() {
        StringTable table = (StringTable) ResourceCache.instance.getResourceDirect("nettest.cxml");

        assertEquals("nettest.cxml", table.id);
        assertEquals(2, table.getCount());
        assertEquals("id", table.getKey(0));
        assertEquals("int", table.getValueAt(0, "type"));
        assertEquals("ui_name", table.getValue("name", "icon"));
        assertNull(table.getValue("name", "parm"));
        assertNull(table.getValue("none", "type"));
    }

    @Test
    public void packEntriesAreLoadedAndCachedUnderTheirNames() {
        ResourceArchive pack = ResourceCache.instance.loadPack("nettest.pack");

        StringTable role = (StringTable) pack.getEntry("role.cxml");
        assertEquals(3, role.getCount());
        assertEquals("short", role.getValueAt(2, "type"));
        assertEquals(16, ((PropertyBundle) pack.getEntry("limits.bprp")).getInt("slots", -1));
        // Not on the class path by itself: found in the cache that the pack filled.
        assertSame(role, ResourceCache.instance.getResourceDirect("role.cxml"));
    }
}
