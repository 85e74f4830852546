/*
 * Runs the group features end to end through the InGame rule. Each test enters a role and then
 * works the screens by running UI actions and filling text forms, while a second connection from
 * game.peer sends the other player's wire messages. Because server answers arrive asynchronously,
 * the tests read widget state through the helpers rows, owner and label inside InGame.await, and
 * they use fixed idle pauses where nothing on screen changes yet. The type helper remembers the
 * last form it filled, so each call waits for a new form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import static com.ea.product.InGame.intBody;
import static com.ea.product.InGame.send;

import com.ea.product.InGame;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The group jobs from the start: team, gang, master and apprentice, arena team. The other player
 * a job needs is a second connection to the stand-in server that speaks the wire format.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
    @Rule
    public final InGame game = new InGame();

    @Test
    public void anInvitationMakesATeamAndLeavingEndsIt() throws Exception {
        Player hero = game.enter("Hero");
        DataOutputStream bob = other("Bob");
        // Bob sends 16/4 with the hero's id, and the team that follows lists Bob first with the
        // leader suffix, so in this team Bob leads.
        send(bob, 16, 4, intBody(hero.getId()));
        InGame.await("the team", () -> InGame.screen("team") && rows("team", "mytmlt").size() == 2);
        assertEquals("[Bob[Đội trưởng], Hero]", rows("team", "mytmlt").toString());

        InGame.run("leavtm");
        InGame.await("the team left", () -> rows("team", "mytmlt").isEmpty());
    }

    @Test
    public void theLeaderKicksOutAMemberWhoJoined() throws Exception {
        Player hero = game.enter("Hero");
        // With 16/3 the roles are swapped: the hero is the first row with the leader suffix, and
        // Bob is the second row.
        send(other("Bob"), 16, 3, intBody(hero.getId()));
        InGame.await("the team", () -> InGame.screen("team") && rows("team", "mytmlt").size() == 2);
        assertEquals("[Hero[Đội trưởng], Bob]", rows("team", "mytmlt").toString());

        // The hero's row comes first, so Bob's row is the next sibling of the list's first child.
        Widget bob = screen().findByName("mytmlt").getFirstChild().nextSibling;
        // Running the row's own action with that row opens the member menu, which must be open
        // before kicktm can act on Bob.
        UiLoader.handleAction(UiLoader.parseAction("slmytm(this.datapd)", bob));
        InGame.await("the member's menu", () -> com.ea.product.MainMIDlet.getWidget("mytmmn") != null);
        InGame.run("kicktm");
        InGame.await("the member kicked", () -> rows("team", "mytmlt").isEmpty());
    }

    @Test
    public void aFormationChosenShowsOnTheTeam() throws Exception {
        game.enter("Hero");
        InGame.run("go(team)");
        InGame.await("the team", () -> InGame.screen("team"));
        InGame.run("chsezf");
        InGame.await("the formations", () -> com.ea.product.MainMIDlet.getWidget("mlst") != null);
        // The formation picked is the second row of the picker; its name must then appear under
        // zfnam in the team's owner node.
        Widget basic = com.ea.product.MainMIDlet.getWidget("mlst").getFirstChild().nextSibling;
        UiLoader.handleAction(UiLoader.parseAction("setzf(this.datapd)", basic));
        InGame.await("the formation's name", () -> "Trận cơ bản".equals(owner("team", "zfnam")));
    }

    @Test
    public void aNewGangShowsItsChiefAndNotice() throws Exception {
        Player hero = game.enter("Hero");
        InGame.run("go(crga)");
        // go(crga) opens a text form, and type waits for that form, fills in the gang name and
        // confirms it.
        type("Rong");
        InGame.run("go(gang)");
        InGame.await("the gang", () -> "Rong".equals(owner("gang", "name")));
        assertEquals(hero.getName(), owner("gang", "boss"));
        // The gang screen must open with its bbxx tab already selected.
        assertEquals("the gang's tab chosen", true, ((ActionWidget) com.ea.product.MainMIDlet.getWidget("gang").findByName("bbxx")).isSelected());
        InGame.run("shelp");
        InGame.await("the gang's help", () -> com.ea.product.MainMIDlet.getWidget("xxhelp") != null);

        InGame.run("go(cgpt)");
        type("Tối nay đánh boss");
        InGame.run("go(gang)");
        InGame.await("the notice", () -> "Tối nay đánh boss".equals(owner("gang", "notice")));
    }

    @Test
    public void aRequestTakenByTheChiefMakesAMember() throws Exception {
        game.enter("Hero");
        InGame.run("go(crga)");
        type("Rong");
        // Bob's 12/12 message has no visible effect on the hero's screen, so a fixed pause lets it
        // reach the server before the gang screen opens.
        send(other("Bob"), 12, 12, intBody(1));
        InGame.idle(500);
        InGame.run("go(gang)");
        InGame.await("the gang", () -> "Rong".equals(owner("gang", "name")));
        InGame.run("sq");
        InGame.await("the request", () -> rows("gang", "sqlt").size() == 1);
        assertEquals("[Bob]", rows("gang", "sqlt").toString());

        // Bob's request is the only row in the list, so its menu is opened from the first child
        // before pzsq takes the request.
        UiLoader.handleAction(UiLoader.parseAction("sqmenu(this.datapd)", screen().findByName("sqlt").getFirstChild()));
        InGame.run("pzsq");
        InGame.await("the request taken", () -> rows("gang", "sqlt").isEmpty());
        InGame.run("cy");
        InGame.await("the members", () -> rows("gang", "cylt").size() == 2);
        assertEquals("[Hero, Bob]", rows("gang", "cylt").toString());

        Widget bob = screen().findByName("cylt").getFirstChild().nextSibling;
        // Bob's member row is the second row and shows "1" in its mid field.
        assertEquals("1", ((TextWidget) bob.findByName("mid")).getText());
        UiLoader.handleAction(UiLoader.parseAction("cymenu(this.datapd)", bob));
        // pftk followed by zqt gives Bob a post. The wait compares the sttg label with the global
        // text for "zq", and Bob's right field must then show the global text for "bz".
        InGame.run("pftk");
        InGame.run("zqt");
        InGame.await("the post given", () -> TextConfig.getGlobalTextOrNone("zq").equals(label("gang", "sttg")));
        assertEquals(TextConfig.getGlobalTextOrNone("bz"), ((TextWidget) bob.findByName("right")).getText());
    }

    @Test
    public void anEntrustedBusinessTaskIsCountedOnTheGang() throws Exception {
        game.enter("Hero");
        InGame.run("go(crga)");
        type("Rong");
        InGame.run("go(wptk)");
        InGame.await("the members", () -> rows("wptk", "cylt").size() == 1);
        Widget row = screen().findByName("cylt").getFirstChild();
        UiLoader.handleAction(UiLoader.parseAction("menu(this.datapd)", row));
        // The menu label counts the entrusted tasks: it reads 0/6 before wppstk and 1/6 after the
        // screen is reopened.
        assertEquals("Nhiệm vụ uỷ thác chạy thương 0/6 ", label("wpmn", "paos"));
        InGame.run("wppstk");
        InGame.idle(500);

        // Reopening wptk gives no value to wait on before the menu is read, so a fixed pause is
        // used instead.
        InGame.run("go(wptk)");
        InGame.idle(500);
        UiLoader.handleAction(UiLoader.parseAction("menu(this.datapd)", screen().findByName("cylt").getFirstChild()));
        assertEquals("Nhiệm vụ uỷ thác chạy thương 1/6 ", label("wpmn", "paos"));
        InGame.run("go(wpfn)");
        InGame.await("the entrusted", () -> rows("wpfn", "pslt").size() == 1 && rows("wpfn", "hslt").isEmpty());
    }

    @Test
    public void aBuildingChosenIsRaisedAndPaidFromTheFunds() throws Exception {
        game.enter("Hero");
        InGame.run("go(crga)");
        type("Rong");
        InGame.run("go(bpjs)");
        InGame.await("the buildings", () -> owner("bpjs", "xyzj") != null);
        // the first building, as its row in the picker ("chagbuild") hands it on
        ValueNode first = (ValueNode) ((ChainHead) owner("bpjs", "list_buf")).getFirst();
        NamedArgs pick = new NamedArgs("stobj");
        pick.setArgs(new Object[] { first });
        UiLoader.handleAction(pick);
        InGame.run("upgrade");
        InGame.idle(500);
        InGame.run("go(bpjs)");
        InGame.await("the building raised", () -> "1/10".equals(owner("bpjs", "proc")));
        // After one raise the progress reads 1/10, and the value xyzj must read 499000.
        assertEquals(499000, ((Number) owner("bpjs", "xyzj")).intValue());
    }

    @Test
    public void aBidIsPaidFromTheFunds() throws Exception {
        game.enter("Hero");
        InGame.run("go(crga)");
        type("Rong");
        InGame.run("go(bjbm)");
        // Waiting for bpzj to read 500000 makes sure the funds have arrived before the bid is
        // typed; a bid of 200000 should then leave 300000.
        InGame.await("the bid form", () -> Integer.valueOf(500000).equals(owner("bjbm", "bpzj")));
        ((TextFieldWidget) com.ea.product.MainMIDlet.getWidget("bjbm").findByName("bmfi")).setLabel("200000");
        InGame.run("bzbm");
        // The bid form closing is the only sign that the bid was accepted.
        InGame.await("the bid taken", () -> com.ea.product.MainMIDlet.getWidget("bjbm") == null);

        InGame.run("go(bjbm)");
        InGame.await("the funds left", () -> Integer.valueOf(300000).equals(owner("bjbm", "bpzj")));
    }

    @Test
    public void takingAMasterTakesHimOffTheList() throws Exception {
        game.enter("Hero");
        other("Bob");
        // Bob has only connected and entered, and he must appear as the only row of the masters
        // list.
        InGame.run("go(bsst,wybs,Sư phụ)");
        InGame.await("the masters", () -> rows("bsst", "list").size() == 1);
        assertEquals("[Bob]", rows("bsst", "list").toString());

        // The list widget is cast to LayoutPanel here, and its first row is Bob's.
        Widget row = ((LayoutPanel) screen().findByName("list")).getFirstChild();
        UiLoader.handleAction(UiLoader.parseAction("menu(this.datapd)", row));
        InGame.run("zcsm");
        InGame.await("the master taken", () -> rows("bsst", "list").isEmpty());
    }

    @Test
    public void theApprenticesAreListedToTheirMaster() throws Exception {
        Player hero = game.enter("Hero");
        // After Bob's 16/32 with the hero's id, the apprentice rows are read from the tdlb widget,
        // not from bsst.
        send(other("Bob"), 16, 32, intBody(hero.getId()));
        InGame.idle(500);
        InGame.run("go(bsst,tdlt,Đồ đệ)");
        InGame.await("the apprentices", () -> rows("tdlb", "list").size() == 1);
        assertEquals("[Bob]", rows("tdlb", "list").toString());
    }

    @Test
    public void anArenaTeamTakesTheInvitedAndIsScheduled() throws Exception {
        game.enter("Hero");
        other("Bob");
        InGame.run("go(crarena)");
        type("Ho");
        InGame.run("go(marit)");
        InGame.await("the arena team", () -> "Ho".equals(label("marit", "btname")) && rows("marit", "mlist").size() == 1);

        ((TextFieldWidget) screen().findByName("yqmz")).setLabel("Bob");
        InGame.run("inv");
        InGame.await("the invited", () -> rows("marit", "mlist").size() == 2);
        assertEquals("[Hero, Bob]", rows("marit", "mlist").toString());

        InGame.run("go(agst,1)");
        InGame.await("the schedule", () -> rows("agst", "list").size() == 1);
        // The schedule row joins the arena team's name with its state text in brackets.
        assertEquals("[Ho(Đang chiến đấu )]", rows("agst", "list").toString());
    }

    // ------------------------------------------------------------------ helpers

    private static Widget screen() {
        // Returns the screen that UiLoader currently shows; the helpers below look widgets up by
        // name under it.
        return UiLoader.getCurrentScreen();
    }

    /** The "left" values (else the names) of the rows of the list in the widget of that name. */
    static List<Object> rows(String widget, String list) {
        // Rows without an owner node are skipped, and each row yields its owner's "left" value
        // when that is set, else its "name". Team rows therefore carry the leader suffix while
        // gang rows give plain names. A missing widget or list yields an empty list, never null,
        // so an isEmpty wait also holds once the screen is gone.
        List<Object> rows = new ArrayList<Object>();
        Widget w = com.ea.product.MainMIDlet.getWidget(widget);
        Widget panel = w != null ? w.findByName(list) : null;
        for (Widget row = panel != null ? panel.getFirstChild() : null; row != null; row = row.nextSibling)
            if (row.getOwner() != null)
                rows.add(row.getOwner().getValue(row.getOwner().getValue("left") != null ? "left" : "name"));
        return rows;
    }

    private static Object owner(String widget, String key) {
        Widget w = com.ea.product.MainMIDlet.getWidget(widget);
        // Returns null while the widget or its owner node is missing, so an await condition built
        // on it stays false until the screen has loaded.
        return w != null && w.getOwner() != null ? w.getOwner().getValue(key) : null;
    }

    private static String label(String widget, String name) {
        Widget w = com.ea.product.MainMIDlet.getWidget(widget);
        Widget field = w != null ? w.findByName(name) : null;
        // Only an ActionWidget has a label; any other widget, or a missing one, gives null, which
        // no expected string equals.
        return field instanceof ActionWidget ? ((ActionWidget) field).getLabel() : null;
    }

    /**
     * The last form that type filled, shared across calls and tests because it is static.
     */
    private static Form typed;

    /** Types the text into the text form on top and confirms it, as its button does. */
    private static void type(String text) throws InterruptedException {
        // The form on top must differ from the last one filled; otherwise a call made right after
        // an earlier type could refill the form that is still closing.
        InGame.await("the text form", () -> ScreenManager.getCurrent() instanceof Form && ScreenManager.getCurrent() != typed);
        Form form = (Form) ScreenManager.getCurrent();
        typed = form;
        ((TextFieldItem) form.getItem(0)).setText(text);
        InGame.idle(100);
        // The confirm button is found by its translated VALIDATE text anywhere in the form's view
        // tree; if it is absent, button returns null and performClick throws a
        // NullPointerException.
        Button validate = button(form.getView(), UiLoader.translate("VALIDATE"));
        validate.performClick();
        InGame.idle(200);
    }

    private static Button button(View view, String text) {
        // Depth-first search that returns the first match; the text is compared with contentEquals
        // because getText returns a CharSequence.
        if (view instanceof Button && text.contentEquals(((Button) view).getText()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = button(((ViewGroup) view).getChildAt(i), text);
                if (button != null)
                    return button;
            }
        return null;
    }

    private DataOutputStream other(String name) throws Exception {
        // Returns the stream that send writes the named peer's messages to; calling it alone is
        // enough for that role to show up to others, which the masters test relies on.
        return game.peer(name);
    }
}
