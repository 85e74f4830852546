/*
 * Drives the game from a newly entered role through NPC menus, scripted words, a quiz, two tasks,
 * the task list and the guide, checking popups, menu entries and the role as the server holds it.
 * Each test walks the role sideways with walkTo until an NPC's menu popup shows, then taps rows
 * with choose, which first waits until the popup's script is blocked on its reply. Tasks are
 * followed by id through the player's active and sorted skill records, and silver through the
 * server's role map. The list helpers read a LayoutPanel by following each child's nextSibling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The NPC jobs from the start: an NPC's menu, its scripted words and quiz, the task it gives
 * (accepted, delivered, handed in for a chosen reward, or abandoned) and the guide it starts.
 * The role starts two rows below and between the elder (6,4) and the girl (1,4).
 */
@RunWith(RobolectricTestRunner.class)
public class NpcJobsTest {
    /**
     * Only the comparison with RIGHT matters, in walkTo: any other value steps the role left.
     */
    private static final int RIGHT = 8, LEFT = 4;
    @Rule
    public final InGame game = new InGame();

    @Test
    public void theElderTalksAndRewardsTheRightAnswerOfHisQuiz() throws Exception {
        Player hero = game.enter("Hero");
        walkTo(RIGHT);
        // The elder's menu as it stands before any task is taken; the letter entry is second here.
        assertEquals("[Trò chuyện, Đưa thư, Đố vui, Hướng dẫn, Cửa hàng, Đấu giá, Hàng hiếm, Thu mua]", labels(UiLoader.getCurrentPopup(), "nmenu").toString());

        choose("nmenu", "Trò chuyện");
        InGame.await("the elder's words", () -> popup("nsay"));
        assertEquals("Thôn này yên bình. Hãy giúp ta việc vặt nhé.", text("mess"));
        assertEquals("Lão Trương", text("taker"));
        // Firing the reply before the script waits for it would lose the tap, so the test waits
        // first.
        awaitTheScript();
        ((ActionWidget) UiLoader.getCurrentPopup().findByName("ntsay")).fireAction();

        walkTo(RIGHT);
        choose("nmenu", "Đố vui");
        InGame.await("the question", () -> popup("alert") && "Thôn này tên là gì?".equals(text("txt")));
        assertEquals("[Thôn Đào, Thôn Mai, Thôn Trúc]", labels(UiLoader.getCurrentPopup(), "lt").toString());
        choose("lt", "Thôn Mai");
        InGame.await("the answer's result", () -> popup("nsay"));
        assertEquals("Đúng rồi! Thưởng 20 bạc.", text("mess"));
        // Silver is read from the server's map, as a Number, since the role there is a plain map
        // of values.
        assertEquals(20, ((Number) role(hero).get("slver")).intValue());
    }

    @Test
    public void theLetterIsAcceptedDeliveredAndHandedInForTheChosenReward() throws Exception {
        Player hero = game.enter("Hero");
        walkTo(RIGHT);
        choose("nmenu", "Đưa thư");
        InGame.await("the offer", () -> popup("nsay2"));
        choose("meli", "Nhận");
        // Both records must exist: the active one carries the task state, the sorted one its
        // latest message.
        InGame.await("the task", () -> hero.findActiveSkill(501) != null && hero.findSortedSkill(501) != null);
        assertEquals("Nhận nhiệm vụ: Đưa thư", hero.findSortedSkill(501).getString2("text"));
        // "nfin" is the state of a task taken but not yet done; delivering the letter turns it
        // into "fin".
        assertEquals("nfin", hero.findActiveSkill(501).getState());
        assertTrue(hero.findActiveSkill(501).buildTaskHtml().contains("</a> của <a"));

        // The girl's menu now holds a third entry, for the delivery the letter task adds.
        walkTo(LEFT);
        assertEquals("[Trò chuyện, Thuốc cho Tiểu Lan, Giao thư]", labels(UiLoader.getCurrentPopup(), "nmenu").toString());
        choose("nmenu", "Giao thư");
        InGame.await("the task done prompt", () -> MainMIDlet.getWidget("alert") != null);
        String prompt = ((TextWidget) MainMIDlet.getWidget("alert").findByName("txt")).getText();
        assertEquals("Đưa thư: Nhiệm vụ đã hoàn thành, có tìm đường về trả nhiệm vụ không?", prompt);
        assertEquals("fin", hero.findActiveSkill(501).getState());
        // The prompt asks whether to find the way back; it is closed by hand with no answer before
        // the walk.
        MainMIDlet.getWidget("alert").detach();

        walkTo(RIGHT);
        choose("nmenu", "Đưa thư");
        InGame.await("the hand-in", () -> popup("nsay2"));
        choose("meli", "Trả nhiệm vụ");
        InGame.await("the rewards", () -> InGame.screen("tkrw"));
        // The reward rows carry no label, so their records' "name" values are read instead.
        assertEquals("[Bạc, Kinh nghiệm]", names(UiLoader.getCurrentScreen(), "awdc").toString());
        // This tap matches on the record name, through the second branch of the choose helper.
        choose(UiLoader.getCurrentScreen(), "awdc", "Bạc");
        InGame.run("selectrw");
        // The sorted record's message names the reward chosen and its count.
        InGame.await("the task handed in", () -> hero.findActiveSkill(501) == null
                && "Hoàn thành Đưa thư, nhận Bạc x100".equals(hero.findSortedSkill(501).getString2("text")));
        assertEquals(100, ((Number) role(hero).get("slver")).intValue());
    }

    @Test
    public void thePotionIsTakenFromTheBagToHandInTheGirlsTask() throws Exception {
        Player hero = game.enter("Hero");
        walkTo(LEFT);
        choose("nmenu", "Thuốc cho Tiểu Lan");
        InGame.await("the offer", () -> popup("nsay2"));
        choose("meli", "Nhận");
        // Taking this task finishes it at once; the girl's menu keeps two entries and its second
        // is marked "over".
        InGame.await("the task done at once", () -> hero.findActiveSkill(502) != null
                && menu(9002).size() == 2 && "over".equals(RiskScene.instance.getBuilding(9002).menuEntries[1].elementAt(5)));
        assertEquals("fin", hero.findActiveSkill(502).getState());

        walkTo(LEFT);
        choose("nmenu", "Thuốc cho Tiểu Lan");
        InGame.await("the hand-in", () -> popup("nsay2"));
        choose("meli", "Đưa thuốc");
        InGame.await("the bag", () -> popup("pypp"));
        // The bag opens on its first tab.
        assertTrue(((ActionWidget) UiLoader.getCurrentPopup().findByName("pag0")).isSelected());
        Widget place = ((LayoutPanel) UiLoader.getCurrentPopup().findByName("pali")).getFirstChild();
        // Scans the bag's places for the potion; if none holds it, place runs out to null and the
        // cast fails.
        while (!"Bình máu".equals(((ItemSlot) place.getOwner()).getName2()))
            place = place.nextSibling;
        ((ActionWidget) place).fireAction();
        InGame.await("the place's menu", () -> popup("sjmu"));
        ((ActionWidget) UiLoader.getCurrentPopup().findByName("tm2")).fireAction();
        // The bag shows again with the potion in the hand-in slot "itm0", which must be filled
        // before "payitem".
        InGame.await("the potion given", () -> popup("pypp") && !((ItemSlot) UiLoader.getCurrentPopup().getOwner().getValue("itm0")).isEmpty());
        InGame.run("payitem");
        InGame.await("the task handed in", () -> hero.findActiveSkill(502) == null);
        assertEquals(30, ((Number) role(hero).get("slver")).intValue());
        // The server's private count of potions on a role is reached by reflection and called on
        // the role map.
        Method potions = Class.forName("server.NpcRoutes").getDeclaredMethod("potions", Map.class);
        potions.setAccessible(true);
        // the place is handed in whole, as the client took it from its bag
        assertEquals(0, potions.invoke(null, role(hero)));
    }

    @Test
    public void anAbandonedTaskIsOfferedAgain() throws Exception {
        Player hero = game.enter("Hero");
        walkTo(RIGHT);
        choose("nmenu", "Đưa thư");
        InGame.await("the offer", () -> popup("nsay2"));
        choose("meli", "Nhận");
        InGame.await("the task", () -> hero.findActiveSkill(501) != null);

        InGame.run("go(tklt)");
        InGame.await("the task list", () -> InGame.screen("tklt"));
        Menu2 list = UiLoader.getCurrentScreen();
        // Each row reads as its "left" and "right" values joined by a space: the task's name and
        // its state.
        assertEquals("[Đưa thư Chưa hoàn thành]", rows(list, "yjlt").toString());
        ((ActionWidget) ((LayoutPanel) list.findByName("yjlt")).firstSelectable()).fireAction();
        String desc = ((TextWidget) list.findByName("yjdesc")).getText();
        // The description shows the delivery at 0 of 1 and ends with both rewards and their
        // counts.
        assertTrue(desc, desc.indexOf("Giao thư cho Tiểu Lan 0/1") > 0 && desc.endsWith("Bạcx100、 Kinh nghiệmx80"));
        InGame.run("retk");
        InGame.await("the task abandoned", () -> hero.findActiveSkill(501) == null);
        // The list the screen already holds is read again: abandoning empties it without a new
        // screen.
        assertEquals("[]", rows(list, "yjlt").toString());
        ((ActionWidget) list.findByName("kjbu")).fireAction();
        // the tab shows chosen: its face while selected
        assertNotNull(((ActionWidget) list.findByName("kjbu")).displayWidget);
        // The tasks to accept load after the tab is tapped, so the test waits for both rows.
        InGame.await("the tasks to accept", () -> rows(list, "kjlt").size() == 2);
        assertEquals("[Đưa thư 1, Thuốc cho Tiểu Lan 1]", rows(list, "kjlt").toString());

        // the elder offers it again, the girl waits no more for the letter
        InGame.await("the menus", () -> menu(9001).size() == 8);
        assertEquals("[Trò chuyện, Đố vui, Hướng dẫn, Cửa hàng, Đấu giá, Hàng hiếm, Thu mua, Đưa thư]", menu(9001).toString());
        // The girl's menu drops its delivery entry and keeps just the talk and her own task.
        assertEquals("[Trò chuyện, Thuốc cho Tiểu Lan]", menu(9002).toString());
    }

    @Test
    public void theGuideLeadsFromTheElderToTheRolePageAndThroughTheMainMenu() throws Exception {
        game.enter("Hero");
        walkTo(RIGHT);
        choose("nmenu", "Hướng dẫn");
        InGame.await("the guide's words", () -> popup("guid1"));
        // The guide offers three places to go and a choice to put it off.
        assertEquals("[Xem nhân vật, Thực đơn chính, Cài đặt, Để sau]", labels(UiLoader.getCurrentPopup(), "meli").toString());
        choose("meli", "Xem nhân vật");
        InGame.await("stage 2", () -> popup("guid21"));
        // Choosing the role's page starts the guide's second stage and marks the guide active.
        assertTrue(GuideHandler.getInstance().guideActive);

        InGame.run("gdrlif");
        InGame.await("the next step", () -> popup("guid22"));
        InGame.run("gdupgrd");
        // The upgrade step ends stage 2 and turns the guide off.
        assertFalse(GuideHandler.getInstance().guideActive);

        // stage 6: the main menu, then the role's page, and the end
        InGame.run("go(guid6)");
        // Stage 6 is opened straight by its name, with no NPC between.
        InGame.await("stage 6", () -> popup("guid61"));
        InGame.run("gd62");
        InGame.await("the next step", () -> popup("guid62"));
        InGame.run("gd63");
        InGame.await("the role's page", () -> popup("guid63") && InGame.screen("rlpg"));
        // The guide turns active again once it reaches the role's page, and its last step turns it
        // off.
        assertTrue(GuideHandler.getInstance().guideActive);
        InGame.run("gd64e");
        assertFalse(GuideHandler.getInstance().guideActive);
    }

    @Test
    public void findingTheWayToTheNpcTheRoleStandsAtLeavesNoWayBarBehindItsMenu() throws Exception {
        game.enter("Hero");
        // The NPC's menu, shown as the role bumps the NPC with no step, emptied the way before its
        // bar opened: the role has no path, the way is empty and the bar shows.
        ActivityScreen.queue = new java.util.Vector();
        ActivityScreen.current = MainMIDlet.createPopupShown("fnwy", null);
        // One second of game time is given for the bar to close by itself.
        InGame.idle(1000);
        assertNull(MainMIDlet.getWidget("fnwy"));
    }

    // ------------------------------------------------------------------ helpers

    /** Steps the role that way until it stands at an NPC and the NPC's menu shows. */
    private static void walkTo(int direction) throws InterruptedException {
        // The role is first brought to the row of the NPCs; from there at most six steps are
        // taken.
        InGame.toTheNpcsRow();
        for (int i = 0; i < 6 && !popup("pplt"); i++) {
            // A step is only sent when the role stands still, and 400 ms let it move before the
            // popup is checked again.
            InGame.await("the role at rest", () -> Player.localPlayer.isIdle());
            InGame.run(direction == RIGHT ? "playright" : "playleft");
            InGame.idle(400);
        }
        // Fails here if six steps never brought the NPC's menu up.
        InGame.await("the NPC's menu", () -> popup("pplt"));
    }

    /** The texts of the entries of the NPC's menu. */
    private static List<String> menu(int npc) {
        List<String> texts = new ArrayList<String>();
        // Each entry is a Vector whose third element is the text shown in the menu.
        for (java.util.Vector entry : RiskScene.instance.getBuilding(npc).menuEntries)
            texts.add((String) entry.elementAt(2));
        return texts;
    }

    private static boolean popup(String name) {
        PopupBox popup = UiLoader.getCurrentPopup();
        // False when no popup shows, so waits built on it keep polling instead of failing.
        return popup != null && name.equals(popup.name);
    }

    private static String text(String name) {
        Widget w = UiLoader.getCurrentPopup().findByName(name);
        // Null when the widget is missing or holds no text.
        return w instanceof TextWidget ? ((TextWidget) w).getText() : null;
    }

    /** The labels of the rows of a list, as bound ("txt") or set. */
    private static List<String> labels(Widget root, String list) {
        List<String> labels = new ArrayList<String>();
        for (Widget row = ((LayoutPanel) root.findByName(list)).getFirstChild(); row != null; row = row.nextSibling)
            labels.add(((ActionWidget) row).getLabelWidget().getText());
        return labels;
    }

    private static List<String> names(Widget root, String list) {
        List<String> names = new ArrayList<String>();
        for (Widget row = ((LayoutPanel) root.findByName(list)).getFirstChild(); row != null; row = row.nextSibling)
            names.add(String.valueOf(row.getOwner().getValue("name")));
        return names;
    }

    private static List<String> rows(Widget root, String list) {
        List<String> rows = new ArrayList<String>();
        for (Widget row = ((LayoutPanel) root.findByName(list)).getFirstChild(); row != null; row = row.nextSibling)
            rows.add(row.getOwner().getValue("left") + " " + row.getOwner().getValue("right"));
        return rows;
    }

    private static void choose(String list, String label) throws Exception {
        // The popup's script must be waiting before any row is tapped, as the tap is otherwise
        // lost.
        awaitTheScript();
        choose(UiLoader.getCurrentPopup(), list, label);
    }

    /** Waits for the popup's script to wait for its reply: one that comes sooner is lost, as no hand taps that soon. */
    private static void awaitTheScript() throws Exception {
        // Popups without a script owner, or with a script value of another type, need no wait.
        ValueNode owner = UiLoader.getCurrentPopup().getOwner();
        Object script = owner == null ? null : owner.getValue("script");
        if (!(script instanceof ScriptRunner))
            return;
        // ScriptRunner keeps its thread in a private field, reached by reflection.
        Field thread = ScriptRunner.class.getDeclaredField("thread");
        thread.setAccessible(true);
        InGame.await("the script waiting", () -> {
            try {
                Thread t = (Thread) thread.get(script);
                // WAITING is the thread state of one blocked with no timeout, as while it waits
                // for the reply.
                return t != null && t.getState() == Thread.State.WAITING;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Taps the row of the list with that label (or record name). */
    private static void choose(Widget root, String list, String label) {
        for (Widget row = ((LayoutPanel) root.findByName(list)).getFirstChild(); row != null; row = row.nextSibling) {
            TextWidget text = ((ActionWidget) row).getLabelWidget();
            // Matches either the label's text or, failing that, the owner's "name" value; the
            // first row matched is tapped.
            if (text != null && label.equals(text.getText())
                    || row.getOwner() != null && label.equals(row.getOwner().getValue("name"))) {
                ((ActionWidget) row).fireAction();
                return;
            }
        }
        // The message lists the labels found, to show what the list held instead.
        throw new AssertionError("no row " + label + " in " + list + " " + labels(root, list));
    }

    /** The role as the server holds it. */
    private Map<String, Object> role(Player hero) {
        // The server's roles are keyed by the player's id; a role it does not know fails at once.
        Map<String, Object> role = game.roles().get(hero.getId());
        assertNotNull(role);
        return role;
    }
}
