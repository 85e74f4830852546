/*
 * Drives the game from a newly entered role through its pet list, its skills and its life skills,
 * checking both what the screens show and the player's state. Screens are opened by running named
 * actions, and each test waits for the screen and its first row before tapping it. Lists are read
 * on the current screen by list, and text is entered through the platform form by type, which
 * finds the confirm button by its translated text. The gauge check draws the role into a bitmap,
 * so graphics run in native mode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pet, skill and life skill jobs from the start, against the stand-in server: a new role has
 * a pet "Sói con" and the inner art "xf_jc" with "Kiếm khí" (10 mana) and the passive "Hộ thể".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PetSkillJobsTest {
    @Rule
    public final InGame game = new InGame();

    @Test
    public void aPetIsRenamedSentToBattleAndReleasedOnlyAtRest() throws Exception {
        // The pet starts at rest; its menu check turns true once it is in battle.
        Player hero = game.enter("Hero");
        InGame.run("go(plst)");
        InGame.await("the pet list", () -> InGame.screen("plst") && list("petl").firstSelectable() != null);
        GhostCharacter pet = (GhostCharacter) list("petl").firstSelectable().getOwner();
        assertEquals("Sói con", pet.getName());
        ((ActionWidget) list("petl").firstSelectable()).fireAction();

        InGame.run("chname");
        type("Mun");
        // The new name reaches the same pet object, which is why it is read from it and not from
        // the row again.
        InGame.await("the new name", () -> "Mun".equals(pet.getName()));

        InGame.run("state");
        InGame.await("the pet in battle", () -> pet.buildNpcMenu());
        InGame.run("okrele");
        InGame.idle(1000);
        // Releasing while in battle is refused: after a second the player still has its one pet.
        assertEquals(1, hero.petMap.size());

        InGame.run("state");
        InGame.await("the pet at rest", () -> !pet.buildNpcMenu());
        InGame.run("okrele");
        InGame.await("the pet released", () -> hero.petMap.size() == 0);
    }

    @Test
    public void theChosenPetKeepsItsNameShowsItsStateOnItsButtonAndBackLeavesTheList() throws Exception {
        game.enter("Hero");
        InGame.run("go(plst)");
        InGame.await("the pet list", () -> InGame.screen("plst") && list("petl").firstSelectable() != null);
        ActionWidget row = (ActionWidget) list("petl").firstSelectable();
        row.fireAction();
        InGame.idle(300);
        // Tapping the row does not change the name it shows.
        assertEquals("Sói con", ((TextWidget) row.findByName("name")).text);

        InGame.run("state");
        // After the state change, the rest button shows on the screen.
        InGame.await("the rest button", () -> UiLoader.getCurrentScreen().findByName("xiux").isVisible());
        InGame.run("plbk");
        InGame.await("the main screen", () -> !InGame.screen("plst"));
    }

    @Test
    public void anArtStudiedAndASkillTrainedShowTheirGradesOnTheSkillsPage() throws Exception {
        Player hero = game.enter("Hero");
        InGame.run("go(skll)");
        InGame.await("the skills", () -> InGame.screen("skll") && list("xfli").firstSelectable() != null);
        InGame.run("go(xfxx)");
        InGame.await("the inner arts", () -> InGame.screen("xfxx") && list("xfli").firstSelectable() != null);
        ((ActionWidget) list("xfli").firstSelectable()).fireAction();
        InGame.run("stuxf");
        // Studying raises the art's "right" value to 2.
        InGame.await("the art studied", () -> list("xfli").firstSelectable().getOwner().getInt("right") == 2);
        InGame.run("!back");
        InGame.await("the skills", () -> InGame.screen("skll"));
        // The skills page shows the same grade on the art's row.
        assertEquals(2, list("xfli").firstSelectable().getOwner().getInt("right"));

        InGame.run("go(fcsk)");
        InGame.await("the skills to train", () -> InGame.screen("fcsk") && list("nlist").firstSelectable() != null);
        ActionWidget row = (ActionWidget) list("nlist").firstSelectable();
        // Each row is laid out before it is tapped or used.
        row.onLayout();
        row.fireAction();
        InGame.run("study");
        // The trained grade is read from the player's own item, looked up by the id of the row's
        // record.
        GameItem own = (GameItem) hero.itemList2.get(((GameItem) row.getOwner()).getId());
        InGame.await("the skill trained", () -> own.getShort("grade") == 2);
    }

    @Test
    public void anActiveSkillCostsManaAndAPassiveOneIsRefused() throws Exception {
        Player hero = game.enter("Hero");
        InGame.run("go(skll)");
        InGame.await("the skills", () -> InGame.screen("skll") && list("xfli").firstSelectable() != null);
        ((ActionWidget) list("xfli").firstSelectable()).fireAction();
        InGame.await("the art's skills", () -> list("skit").firstSelectable() != null);
        ActionWidget row = (ActionWidget) list("skit").firstSelectable();
        assertEquals("Kiếm khí", row.getOwner().getString("name"));
        row.onLayout();
        row.fireAction();

        InGame.run("use");
        // The 10 mana of "Kiếm khí" leave the role at 40.
        InGame.await("the mana spent", () -> hero.getInt2("mp") == 40);
        InGame.run("setk");
        InGame.run("set(1)");
        int id = ((GameItem) row.getOwner()).getId();
        // Slot 1 of the shortcut map holds the skill's id once it is set.
        InGame.await("the shortcut kept", () -> Integer.valueOf(id).equals(SkillFrame.shortcutMap.get(1)));

        // The passive skill is the row after the active one.
        ActionWidget passive = (ActionWidget) row.nextSibling;
        passive.onLayout();
        InGame.run("use");
        InGame.idle(1000);
        // After a second the mana is still 40: using the passive costs nothing.
        assertEquals(40, hero.getInt2("mp"));
    }

    @Test
    public void studiedLifeSkillsGatherAMaterialProduceFromItAndAreForgotten() throws Exception {
        Player hero = game.enter("Hero");
        InGame.run("go(skll)");
        InGame.await("the skills", () -> InGame.screen("skll"));
        InGame.run("go(scst)");
        InGame.await("the life skills to study", () -> MainMIDlet.getWidget("scst") != null);
        InGame.run("study");
        // The gathering life skill is stored on the player under the tag "sl" and learnt at grade
        // 1.
        InGame.await("the skill learnt", () -> hero.getTag("sl") != null && hero.getTag("sl").getInt2("grade") == 1);

        InGame.run("close");
        InGame.run("go(skll)");
        InGame.await("the life skill listed", () -> InGame.screen("skll") && list("scil").firstSelectable() != null);
        ((ActionWidget) list("scil").firstSelectable()).fireAction();
        InGame.run("useskill");
        // The gauge over the role shows while gathering.
        InGame.await("gathering", () -> hero.showGauge);
        InGame.idle(5000);
        // Mid-round, the gauge over the role is filled from its left end and not yet at its right.
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        CanvasGraphics g = new CanvasGraphics(bitmap);
        // The role is drawn with its feet at (50,150) of the bitmap.
        g.translate(50, 150);
        hero.canDraw(g);
        // The gauge lies 3 pixels above the character's top.
        int y = 150 - hero.getCharacter().getHeight() - 3;
        // Read 23 pixels either side of the role's centre, at x 27 and x 73: the left end is
        // filled and the right not yet.
        assertEquals(0xFF00FFFF, bitmap.getPixel(50 - 23, y));
        assertEquals(0xFF00A0E9, bitmap.getPixel(50 + 23, y));
        InGame.await("a round", () -> hero.getTag("sl").getInt2("sld") > 0);
        // One round gathers 5.
        assertEquals(5, hero.getTag("sl").getInt2("sld"));
        InGame.run("gathstop");
        assertFalse(hero.showGauge);

        // production ("Chế tạo", the fourth row to study): the log gathered makes one "Cần câu"
        InGame.run("go(scst)");
        InGame.await("the life skills to study", () -> MainMIDlet.getWidget("scst") != null);
        Widget pr = ((LayoutPanel) MainMIDlet.getWidget("scst").findByName("nlist")).getFirstChild();
        // Scans the rows until the record tagged "pr"; if no row is tagged so, pr runs out to null
        // and fails.
        while (!"pr".equals(((DataRecord) pr.getOwner()).getString2("tag")))
            pr = pr.nextSibling;
        ((ActionWidget) pr).fireAction();
        InGame.await("its study button", () -> MainMIDlet.getWidget("scst").findByName("study").isVisible());
        InGame.run("study");
        InGame.await("production learnt", () -> hero.getTag("pr") != null);
        InGame.run("close");
        InGame.run("go(skll)");
        // The life skills list is searched by the player's "pr" record, not by position.
        InGame.await("two life skills", () -> InGame.screen("skll") && list("scil").getItem(hero.getTag("pr")) != null);
        ActionWidget prRow = (ActionWidget) list("scil").getItem(hero.getTag("pr"));
        prRow.fireAction();
        InGame.run("useskill");
        InGame.await("the products", () -> InGame.screen("sclt") && list("pflst").firstSelectable() != null);
        EditBox most = (EditBox) UiLoader.getCurrentScreen().findByName("maxnum");
        // One gathered log is enough for exactly one product.
        InGame.await("one to make", () -> "1".equals(most.getLabel()));
        InGame.run("andproduce");
        InGame.idle(5000);
        // Once made, the count of what can be made drops to 0.
        InGame.await("the product made", () -> "0".equals(most.getLabel()));

        InGame.run("go(skll)");
        InGame.await("the skills", () -> InGame.screen("skll"));
        ((ActionWidget) list("scil").getItem(hero.getTag("sl"))).fireAction();
        InGame.run("forgetskill");
        InGame.await("the skill forgotten", () -> hero.getTag("sl") == null);
        // Forgetting gathering leaves production learnt.
        assertTrue(hero.getTag("pr") != null);
    }

    private static LayoutPanel list(String name) {
        return (LayoutPanel) UiLoader.getCurrentScreen().findByName(name);
    }

    /** Types the text into the text form a field opens and confirms it. */
    private static void type(String text) throws InterruptedException {
        // The name field opens a platform form, waited for as the current screen.
        InGame.await("the text form", () -> ScreenManager.getCurrent() instanceof Form);
        Form form = (Form) ScreenManager.getCurrent();
        ((TextFieldItem) form.getItem(0)).setText(text);
        InGame.idle(100);
        // The confirm button is found by the same translated text the form shows.
        button(form.getView(), UiLoader.translate("VALIDATE")).performClick();
        InGame.idle(200);
    }

    private static Button button(View view, String text) {
        // contentEquals compares with the CharSequence the button holds; the search goes depth
        // first through each ViewGroup and returns null when no button matches.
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
}
