/*
 * Tests TextReflow's layout: after setText and setMaxWidth, textBody holds one child widget per
 * line, and the tests read those children's labels and positions. Expected breaks are built from
 * the default style's character widths, so they hold whatever those widths are. The last test
 * checks how size codes and styles pick TextStyle fonts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.android.eadroid.core.AppManager;
import com.ea.product.tlol.EaActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class TextReflowTest {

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

    /** The label of each segment, in order. */
    private static List<String> labels(TextReflow reflow) {
        List<String> labels = new ArrayList<String>();
        for (Widget c = reflow.textBody.getFirstChild(); c != null; c = c.nextSibling) {
            labels.add(((ActionWidget) c).getLabel());
        }
        return labels;
    }

    @Test
    public void textLongerThanTheWidthIsWrappedIntoLines() {
        // A positive width is needed, or the widths built from it would all be zero.
        int charWidth = TextStyle.getDefault().charWidth('a');
        assertTrue(charWidth > 0);
        TextReflow reflow = new TextReflow();
        reflow.setText("aaaaaaaaaa");

        // 4.5 character widths hold four "a"s but not five, so ten "a"s give 4, 4 and 2.
        reflow.setMaxWidth(4 * charWidth + charWidth / 2);

        assertEquals(java.util.Arrays.asList("aaaa", "aaaa", "aa"), labels(reflow));
        Widget first = reflow.textBody.getFirstChild();
        Widget second = first.nextSibling;
        Widget third = second.nextSibling;
        assertEquals(0, first.getX());
        assertEquals(0, second.getX());
        assertEquals(0, third.getX());
        assertEquals(0, first.getY());
        // Each line starts where the one above ends, from y 0.
        assertEquals(first.getHeight(), second.getY());
        assertEquals(second.getY() + second.getHeight(), third.getY());
    }

    /**
     * The timeout ends the test if the layout never finishes.
     */
    @Test(timeout = 20000)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCharacterWiderThanTheLineStillTakesALineOfItsOwn() {
        TextReflow reflow = new TextReflow();
        reflow.setText("aa");

        // Narrower than any character, yet each character still gets a line.
        reflow.setMaxWidth(1);

        assertEquals(java.util.Arrays.asList("a", "a"), labels(reflow));
    }

    @Test
    public void aLineBreaksAfterItsLastSpaceSoThatNoWordIsCut() {
        TextStyle style = TextStyle.getDefault();
        TextReflow reflow = new TextReflow();
        reflow.setText("a aaaa");

        // Room for four "a"s and a space. "a aaaa" is wider than that, so the break falls after
        // the space and "aaaa" fills the second line exactly.
        reflow.setMaxWidth(4 * style.charWidth('a') + style.charWidth(' '));

        assertEquals(java.util.Arrays.asList("a ", "aaaa"), labels(reflow));
    }

    @Test
    public void brTagEndsTheLineAndEntitiesAreDecoded() {
        TextReflow reflow = new TextReflow();
        reflow.setText("a&lt;b<br/>cd");

        reflow.setMaxWidth(1000);

        // "&lt;" is decoded to "<", and the br tag starts a new line at x 0.
        assertEquals(java.util.Arrays.asList("a<b", "cd"), labels(reflow));
        Widget second = reflow.textBody.getFirstChild().nextSibling;
        assertEquals(0, second.getX());
        assertTrue(second.getY() > 0);
    }

    /** A text's size code (8 small, 0 medium, 16 large) picks its font size, and a style keeps it. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTextsSizeAndStylePickItsFont() {
        String text = "Lão Trương";
        // Size code 8 measures narrower than the default, and a text widget set to 16 wider.
        int small = TextStyle.get(0, 0, 8).stringWidth(text), medium = TextStyle.getDefault().stringWidth(text);
        TextWidget large = new TextWidget();
        large.setSize(16);
        assertTrue(small < medium && medium < large.getFormat().stringWidth(text));

        int plain = large.getFormat().stringWidth(text);
        large.setStyle(1);
        // Style 1 must not narrow the text, and the height matches the plain size-16 style.
        assertTrue(large.getFormat().stringWidth(text) >= plain);
        assertEquals(large.getFormat().getHeight(), TextStyle.get(0, 0, 16).getHeight());
    }
}
