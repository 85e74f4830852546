package unnamed;

import static org.junit.Assert.assertEquals;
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
 * src/test/resources/uitest.scrn is one screen record: the screen "main" (id 1) holding the label
 * "title" (id 2, text "Hello") and the widget "body" (id 3), followed by the popup "pop" (id 4)
 * that belongs to the screen; no transitions.
 */
@RunWith(RobolectricTestRunner.class)
public class UiLoaderTest {

    /**
     * Console, which the widgets log to, is built on the activity, so the activity is created
     * first (the program itself is not started).
     */
    @Before
    public void createTheActivity() {
        if (AppManager.getInstance().getActivity() == null) {
            Robolectric.buildActivity(EaActivity.class).create();
        }
    }

    @Test
    public void screenIsReadFromItsFileAndItsWidgetsAreFoundByName() {
        Menu2 screen = UiLoader.loadScreen("uitest.scrn", null);

        assertEquals("main", screen.name);
        TextWidget title = (TextWidget) screen.findByName("title");
        assertEquals("Hello", title.getText());
        assertSame(screen, title.parent);
        assertEquals(3, screen.findByName("body").id);
        assertNull(screen.findByName("none"));
        // The popup is not a child of the screen, only registered with it by name and by id.
        PopupBox popup = screen.getPopupByName("pop");
        assertEquals(4, popup.id);
        assertNull(popup.parent);
        assertSame(popup, screen.getItem(new Integer(4)));
    }

    @Test
    public void actionIsParsedIntoItsNameAndArguments() {
        Widget widget = new Widget("w");
        NamedArgs action = UiLoader.parseAction("go(this, north)", widget);

        assertEquals("go", action.getName());
        assertEquals(2, action.getArgs().length);
        assertSame(widget, action.getArgs()[0]);
        assertEquals("north", action.getArgs()[1]);
    }
}
