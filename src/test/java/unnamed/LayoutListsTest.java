package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ea.android.eadroid.core.AppManager;
import com.ea.product.tlol.EaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Lists (LayoutPanel) filled with rows of the widget library, as the chat's private window
 * "rpri" fills its list "rprili", and the chat log's tab folder of channel pages.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutListsTest {

    @Before
    public void loadTheLibrary() {
        if (AppManager.getInstance().getActivity() == null) {
            Robolectric.buildActivity(EaActivity.class).create();
        }
        UiLoader.loadWidgets("wlib");
    }

    /** The private log's row list "rprili", laid out on a 320x480 display. */
    private static LayoutPanel rowList(Widget display) {
        display.setBounds(0, 0, 320, 480);
        Menu2 rpri = UiLoader.loadScreen("rpri", new ValueNode());
        display.addChild(rpri);
        display.layoutChildren();
        return (LayoutPanel) rpri.findByName("rprili");
    }

    @Test
    public void rowsAddedAtOnceLieOneBelowTheOtherInsideTheList() {
        Widget display = new Widget("display");
        LayoutPanel list = rowList(display);
        for (int i = 0; i < 3; i++) {
            ValueNode line = new ValueNode();
            line.setValue("pname", "Bob");
            line.setValue("txt", "line " + i);
            ActionWidget row = (ActionWidget) UiLoader.getWidgetByName(i == 1 ? "cit2" : "cit1").copyTo(null);
            list.addItemWithModel(line, row);
        }
        display.layoutChildren();

        Widget above = list.getFirstChild();
        assertEquals(2, above.y);
        for (Widget row = above.nextSibling; row != null; above = row, row = row.nextSibling) {
            // one row of 44 pixels (two lines of text) under the other, 2 pixels apart, all within the screen's width
            assertEquals(44, row.getHeight());
            assertEquals(above.y + above.getHeight() + 2, row.y);
            assertTrue(row.x + row.getWidth() <= 320);
        }
    }

    @Test
    public void theLibrarysRowsShowEachTextInALineOfItsFont() {
        Widget display = new Widget("display");
        LayoutPanel list = rowList(display);
        for (String name : new String[] { "rkrow", "lrrow", "frrow", "mlrow", "gdrow" }) {
            list.addItemWithModel(new ValueNode(), (ActionWidget) UiLoader.getWidgetByName(name).copyTo(null));
        }
        display.layoutChildren();
        for (Widget row = list.getFirstChild(); row != null; row = row.nextSibling) {
            for (Widget text = row.getFirstChild(); text != null; text = text.nextSibling) {
                // a line of the game's (medium) font is 21 pixels on the screen
                if (text instanceof TextWidget) {
                    assertTrue(row.name + " " + text.name, text.getHeight() >= 21);
                }
            }
        }
    }

    @Test
    public void tappingAChannelsTabShowsOnlyThatChannelsPage() {
        Widget display = new Widget("display");
        display.setBounds(0, 0, 320, 480);
        Menu2 clog = UiLoader.loadScreen("clog", new ValueNode());
        display.addChild(clog);
        display.layoutChildren();
        assertTrue(shown(clog, "challli"));

        // the tab "Mật" (211,0 38x22 in clog.ui.txt)
        Widget tab = clog.hitTest(230, 11);
        assertTrue(tab.handlePointer((byte) 21, 230, 11));
        display.layoutChildren();

        assertTrue(shown(clog, "prvteli"));
        assertTrue(shown(clog, "prvtede"));
        assertFalse(shown(clog, "challli"));
        assertFalse(shown(clog, "worldde"));
        // the "Gửi" under the finger is the shown page's, beside that page's input
        Widget send = clog.hitTest(50, 455).parent;
        assertEquals("Gửi", ((ActionWidget) send).getLabel());
        assertSame(clog.findByName("prvtede").parent, send.parent);
    }

    @Test
    public void onlyTheChosenChannelsTabShowsTheFaceOn() {
        Menu2 clog = UiLoader.loadScreen("clog", new ValueNode());
        ActionWidget all = (ActionWidget) clog.findByName("chall"), secret = (ActionWidget) clog.findByName("prvte");
        assertEquals(156, all.displayWidget.id);
        assertNull(secret.displayWidget);

        secret.fireAction();
        assertNull(all.displayWidget);
        assertEquals(156, secret.displayWidget.id);
    }

    /** Whether the named widget and all its parents up to the screen are visible. */
    private static boolean shown(Widget screen, String name) {
        for (Widget w = screen.findByName(name); w != screen; w = w.parent) {
            if (!w.isVisible()) {
                return false;
            }
        }
        return true;
    }
}
