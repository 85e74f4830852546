/*
 * Drives the running game through its screens with UI commands and checks the results in the
 * role's state and in the widgets. Each test follows the same steps: enter a role, open a screen
 * with InGame.run("go(...)"), wait for it, send commands with act, and then wait with InGame.await
 * until the expected state appears. act hands a NamedArgs command to UiLoader and pauses 100 ms,
 * but results that depend on replies still need an await. role(hero) reaches the role's record in
 * game.roles(), so a test can change silver or a pet before it opens a screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The item jobs from the start: the bag (wearing, taking off, using, dropping, details) and the
 * warehouse (items and silver). A new role starts with a wooden sword, a cloth coat and five
 * healing potions on the bag's first page.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemJobsTest {
    /**
     * JUnit 4 builds a new test instance, and so a new InGame rule, for each test method; enter,
     * roles() and server all go through it.
     */
    @Rule
    public final InGame game = new InGame();

    @Test
    public void theBagWearsTakesOffUsesAndDrops() throws Exception {
        Player hero = game.enter("Hero");
        InGame.run("go(rlpg)");
        // The screen opens later than the run call returns, so the wait covers both the screen and
        // the sword's bag place being filled.
        InGame.await("the bag", () -> InGame.screen("rlpg") && slot(hero, "pequp", "hand") != null);
        // The page shown is the one tab chosen: the first at opening, then the one tapped.
        Widget bag = MainMIDlet.getWidget("rlpg");
        // At opening, the first tab is the one selected.
        assertTrue(((ActionWidget) bag.findByName("pag0")).isSelected());
        ((FocusableItem) bag.findByName("pag1")).fireAction();
        assertTrue(((ActionWidget) bag.findByName("pag1")).isSelected());
        assertFalse(((ActionWidget) bag.findByName("pag0")).isSelected());
        ((FocusableItem) bag.findByName("pag0")).fireAction();

        // The place is kept as an object because once the sword is worn it is expected to be
        // empty, and a new lookup would then find no sword place.
        ItemSlot sword = slot(hero, "pequp", "hand");
        act("menu", sword);
        // The menu opened on a bag item is the popup "rpmel", and for a wearable item its "equ"
        // entry must be visible before "eequ" is sent.
        assertTrue(MainMIDlet.getWidget("rpmel").findByName("equ").isVisible());
        act("eequ");
        // Both sides are checked: the worn place "hand" now names the sword, and the same bag
        // place object has emptied.
        InGame.await("the sword worn", () -> "Kiếm gỗ".equals(hero.getOrCreateItem("hand").getName()) && sword.isEmpty());

        // Taking off works from the worn item: "mene" on the hand item, then "ulod".
        act("mene", hero.getOrCreateItem("hand"));
        act("ulod");
        InGame.await("the sword back in the bag", () -> hero.getOrCreateItem("hand").isEmpty()
                && slot(hero, "pequp", "hand") != null);

        ItemSlot potion = slot(hero, "prop", "drug");
        act("menu", potion);
        act("puse");
        // The role starts with five potions, so one use leaves 4.
        InGame.await("one potion used", () -> potion.getCount() == 4);
        // "loen" with "3" drops three of the remaining four, which leaves 1.
        act("loen", "3");
        InGame.await("three potions dropped", () -> potion.getCount() == 1);
    }

    @Test
    public void theWornPlacesShowTheirIcons() throws Exception {
        Player hero = game.enter("Hero");
        InGame.run("go(rlpg)");
        InGame.await("the bag", () -> InGame.screen("rlpg") && slot(hero, "pequp", "hand") != null);
        // The worn place widget is looked up once, and the same object is then read before and
        // after wearing.
        Widget hand = MainMIDlet.getWidget("rlpg").findByName("hand");
        // An empty worn place shows "ui_eqp.cpng" until something is worn there.
        assertEquals("ui_eqp.cpng", icon(hand));
        act("menu", slot(hero, "pequp", "hand"));
        act("eequ");
        InGame.await("the sword's icon in its worn place", () -> "it_sword.cpng".equals(icon(hand)));
    }

    @Test
    public void theDetailOfAnItemComesFromTheServer() throws Exception {
        Player hero = game.enter("Hero");
        // The menu is skipped: the detail is asked for with handleTag, using the potion's item id
        // as text and its category "prop".
        EquipmentController.instance.handleTag(String.valueOf(slot(hero, "prop", "drug").getItemId()), "prop");
        // The detail popup "qpif" appears only after the reply arrives, so the test waits for it
        // by name.
        InGame.await("the detail", () -> UiLoader.getCurrentPopup() != null && "qpif".equals(UiLoader.getCurrentPopup().name));
        String text = ((TextWidget) UiLoader.getCurrentPopup().findByName("box")).getText();
        // The text is passed as the failure message so a mismatch shows it; indexOf > 0 requires
        // the effect line to come after the name line.
        assertTrue(text, text.startsWith("Bình máu<br/>") && text.indexOf("Hồi 50 sinh lực") > 0);
    }

    @Test
    public void theWarehouseKeepsItemsAndSilver() throws Exception {
        Player hero = game.enter("Hero");
        // Silver is set in the role's record before the warehouse opens: storing 120 of 300 must
        // leave 180.
        role(hero).put("slver", 300);
        InGame.run("go(sdepot)");
        InGame.await("the bag side of the warehouse", () -> MainMIDlet.getWidget("sdepot") != null);
        ItemSlot coat = slot(hero, "pequp", "bosom");
        // Choosing an item opens a popup (its content is checked in the next test), and it is
        // closed before "saveitem" is sent.
        act("seltitems", coat);
        MainMIDlet.closePopup();
        act("saveitem");
        InGame.await("the coat stored", () -> coat.isEmpty());
        Widget sdepot = MainMIDlet.getWidget("sdepot");
        ((TextFieldWidget) sdepot.findByName("cryl")).setLabel("120");
        act("savemoney");
        InGame.await("the silver stored", () -> hero.getInt2("slver") == 180);

        sdepot.detach();
        InGame.run("go(rdepot)");
        InGame.await("the warehouse and its silver", () -> InGame.screen("rdepot")
                && "120".equals(((EditBox) MainMIDlet.getWidget("rdepot").findByName("mon")).getLabel()));
        Widget rdepot = MainMIDlet.getWidget("rdepot");
        assertTrue(((ActionWidget) rdepot.findByName("pag0")).isSelected());
        // The first panel of the list "pali" belongs to the stored coat's ItemSlot.
        ItemSlot stored = (ItemSlot) ActivityScreen.instance.getPanelAt((LayoutPanel) rdepot.findByName("pali"), 0).getOwner();
        assertEquals("Áo vải", stored.getName2());
        act("seltoutitem", stored);
        MainMIDlet.closePopup();
        act("outitem");
        // Taking the coat out empties the warehouse place and puts a coat back into the bag's
        // "bosom" category.
        InGame.await("the coat back in the bag", () -> stored.isEmpty() && slot(hero, "pequp", "bosom") != null);
        ((TextFieldWidget) rdepot.findByName("ckqc")).setLabel("20");
        act("pickmoney");
        InGame.await("the silver taken", () -> hero.getInt2("slver") == 200 && "100".equals(((EditBox) rdepot.findByName("mon")).getLabel()));
    }

    @Test
    public void theWarehouseAsksToStoreAPlaceWithItsDetailDrawnAndAButton() throws Exception {
        Player hero = game.enter("Hero");
        InGame.run("go(sdepot)");
        InGame.await("the bag side of the warehouse", () -> MainMIDlet.getWidget("sdepot") != null);
        act("seltitems", slot(hero, "pequp", "bosom"));
        PopupBox alert = UiLoader.getCurrentPopup();
        TextReflow text = (TextReflow) alert.findByName("txt");
        // The popup's markup is laid out after it opens, so the test waits for the first drawn
        // child.
        InGame.await("the detail drawn", () -> text.textBody.getFirstChild() != null);
        // the markup is drawn: the name in its colour, alone on its line
        assertEquals("Áo vải", ((ActionWidget) text.textBody.getFirstChild()).getLabel());
        // The first selectable widget in "lt" is the button that confirms storing.
        assertEquals("Gửi vật phẩm", ((ActionWidget) ((LayoutPanel) alert.findByName("lt")).firstSelectable()).getLabel());
    }

    @Test
    public void theWarehouseRefusesMoreSilverThanTheRoleHolds() throws Exception {
        Player hero = game.enter("Hero");
        role(hero).put("slver", 50);
        InGame.run("go(sdepot)");
        InGame.await("the bag side of the warehouse", () -> MainMIDlet.getWidget("sdepot") != null);
        ((TextFieldWidget) MainMIDlet.getWidget("sdepot").findByName("cryl")).setLabel("51");
        act("savemoney");
        InGame.await("the refusal", () -> UiLoader.getCurrentPopup() != null && "alert".equals(UiLoader.getCurrentPopup().name));
        assertEquals("Không đủ bạc", ((TextWidget) UiLoader.getCurrentPopup().findByName("txt")).getText());
        // The refusal leaves the role's record at 50.
        assertEquals(50, ((Number) role(hero).get("slver")).intValue());
    }

    @Test
    public void theWarehouseKeepsAPetAndGivesItBack() throws Exception {
        Player hero = game.enter("Hero");
        InGame.run("go(pickpet)");
        InGame.await("the pet warehouse", () -> MainMIDlet.getWidget("pdepot") != null
                && ((LayoutPanel) MainMIDlet.getWidget("pdepot").findByName("mylt")).firstSelectable() != null);
        Widget depot = MainMIDlet.getWidget("pdepot");
        // "mypt" chooses the role's first pet, and "savepet" stores it.
        act("mypt", hero.petMap.getAt(0));
        act("savepet");
        // After storing, the warehouse counter "cknum" reads 1/3 and the role's counter reads 0/3.
        InGame.await("the pet kept", () -> hero.petMap.size() == 0 && "1/3".equals(((EditBox) depot.findByName("cknum")).getLabel()));
        assertEquals("0/3", ((EditBox) depot.findByName("mynum")).getLabel());
        // The stored pet is chosen by the data of the first row in "cklt", and "pickpet" then
        // takes it back.
        act("myck", ((LayoutPanel) depot.findByName("cklt")).firstSelectable().getAttribute("datapd"));
        act("pickpet");
        InGame.await("the pet back", () -> hero.petMap.size() == 1 && "0/3".equals(((EditBox) depot.findByName("cknum")).getLabel()));
        assertEquals("Sói con", ((GhostCharacter) hero.petMap.getAt(0)).getName());
    }

    @Test
    public void thePetInBattleStaysOutOfTheWarehouse() throws Exception {
        Player hero = game.enter("Hero");
        ((Map<String, Object>) ((java.util.List<?>) role(hero).get("pets")).get(0)).put("batt", 1);
        InGame.run("go(pickpet)");
        InGame.await("the pet warehouse", () -> MainMIDlet.getWidget("pdepot") != null);
        act("mypt", hero.petMap.getAt(0));
        act("savepet");
        InGame.await("the refusal", () -> UiLoader.getCurrentPopup() != null && "alert".equals(UiLoader.getCurrentPopup().name)
                && ((TextWidget) UiLoader.getCurrentPopup().findByName("txt")).getText().startsWith("Thú nuôi đang xuất chiến"));
        // The refused pet stays with the role.
        assertEquals(1, hero.petMap.size());
    }

    @Test
    public void luyenKimRaisesTheForgeLevelOfTheChosenEquipment() throws Exception {
        Player hero = game.enter("Hero");
        InGame.run("go(zblj)");
        InGame.await("the workshop", () -> InGame.screen("zblj"));
        act("zblj");
        InGame.await("the bag to choose from", () -> MainMIDlet.getWidget("ppbp") != null);
        TextWidget name = (TextWidget) MainMIDlet.getWidget("zblj").findByName("gname");
        // "gdes" on the hand item writes its name followed by its count into "gname".
        act("gdes", hero.getEquipCache(0).findByCategoryType("pequp", "hand"));
        assertEquals("Kiếm gỗx1", name.getText());
        act("menu", hero.getEquipCache(0).findByCategoryType("pequp", "hand"));
        // "pute" places the chosen item: it is stored in the player's value "zb00" and named in
        // the widget "zb01".
        act("pute");
        assertEquals("Kiếm gỗ", ((ItemSlot) hero.getValue("zb00")).getName2());
        assertEquals("Kiếm gỗ", ((TextWidget) MainMIDlet.getWidget("zblj").findByName("zb01")).getText());
        act("ljzb");
        // "ljzb" clears the name at once, and the result arrives later in a popup.
        assertEquals("", name.getText());
        InGame.await("the result", () -> UiLoader.getCurrentPopup().findByName("txt") instanceof TextWidget
                && "Luyện kim thành công: Kiếm gỗ +1".equals(((TextWidget) UiLoader.getCurrentPopup().findByName("txt")).getText()));
        // The worn place's item now has "lsxn" set to 1, which matches the "+1" in the message.
        assertEquals(1, slot(hero, "pequp", "hand").getItem().getByte("lsxn"));
    }

    /** The name of the image that a place's icon shows. */
    static String icon(Widget place) {
        // The image is the "image" attribute of the place's child "icon"; when there is no image,
        // the method gives null.
        AbstractResource image = (AbstractResource) place.findByName("icon").getAttribute("image");
        return image == null ? null : image.id;
    }

    /** The first place of the bag's first page holding an item of that category and type. */
    static ItemSlot slot(Player hero, String cate, String type) {
        // The tests treat a null result as "no such place" in their await conditions.
        return hero.getEquip(0).findByCategoryType(cate, type);
    }

    /** A command with its arguments, as the screen's widgets send it. */
    static void act(String command, Object... args) throws InterruptedException {
        NamedArgs named = new NamedArgs(command);
        named.setArgs(args);
        // Only the command and its arguments are handed over, as a widget would send them; no
        // widget is involved.
        UiLoader.handleAction(named);
        // The pause lets the handler's immediate work run before the next step.
        InGame.idle(100);
    }

    private Map<String, Object> role(Player hero) {
        Map<String, Object> role = game.roles().get(hero.getId());
        // The assertion makes a missing record fail here with a clear message, not later as a null
        // dereference.
        assertNotNull(role);
        return role;
    }
}
