package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ea.android.eadroid.core.AppManager;
import com.ea.product.tlol.EaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollPaneTest {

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

    private static final byte KEY_PRESSED = 10;
    private static final int DOWN = 2;
    private static final int UP = 1;

    private ScrollPane pane;
    private ActionWidget[] items;

    /**
     * A pane 50 high over a list of four items 50 high each, as the loader builds it: the pane
     * shows a ScrollableWidget that holds the list. The root stands in for the page stack, the
     * always visible top of a shown tree.
     */
    private InputDispatcher showList() {
        Widget root = new Widget() {
            @Override
            public boolean isEffectivelyVisible() {
                return true;
            }
        };
        pane = new ScrollPane();
        pane.lock();
        root.addChild(pane);
        pane.setBounds(0, 0, 100, 50);
        ScrollableWidget view = new ScrollableWidget(pane, "view");
        view.lock();
        pane.content = view;
        pane.addChild(view);
        view.setBounds(0, 0, 100, 50);
        Widget list = new Widget();
        list.lock();
        view.addChild(list);
        list.setBounds(0, 0, 100, 200);
        items = new ActionWidget[4];
        for (int i = 0; i < items.length; i++) {
            items[i] = new ActionWidget();
            items[i].lock();
            list.addChild(items[i]);
            items[i].setBounds(0, 50 * i, 100, 50);
        }
        view.layoutChildren();
        return new InputDispatcher(pane, true);
    }

    @Test
    public void downKeyScrollsTheListInStepsUntilTheNextItemFitsThenFocusesIt() {
        InputDispatcher keys = showList();

        keys.handleEvent(KEY_PRESSED, DOWN);
        assertSame(items[0], keys.getCurrent());
        assertEquals(0, ScrollPane.getOffsetY(pane));

        // Item 1 lies 50 pixels below the view, so each press scrolls a quarter view (12) and
        // focus stays on item 0.
        for (int step = 1; step <= 4; step++) {
            keys.handleEvent(KEY_PRESSED, DOWN);
            assertSame(items[0], keys.getCurrent());
            assertEquals(12 * step, ScrollPane.getOffsetY(pane));
        }

        keys.handleEvent(KEY_PRESSED, DOWN);
        assertSame(items[1], keys.getCurrent());
        assertEquals(50, ScrollPane.getOffsetY(pane));
        assertEquals(true, items[1].isInteractive());
        assertEquals(false, items[0].isInteractive());
    }

    @Test
    public void upKeyScrollsBackAndTheOffsetStopsAtTheTop() {
        InputDispatcher keys = showList();
        for (int press = 0; press < 6; press++) {
            keys.handleEvent(KEY_PRESSED, DOWN);
        }
        assertSame(items[1], keys.getCurrent());

        keys.handleEvent(KEY_PRESSED, UP);

        // Item 0 is 50 above the view top: one step back, then the rest fits.
        assertEquals(38, ScrollPane.getOffsetY(pane));
        assertSame(items[1], keys.getCurrent());
        for (int press = 0; press < 4; press++) {
            keys.handleEvent(KEY_PRESSED, UP);
        }
        assertSame(items[0], keys.getCurrent());
        assertEquals(0, ScrollPane.getOffsetY(pane));
    }
}
