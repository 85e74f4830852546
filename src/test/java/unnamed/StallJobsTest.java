/*
 * Tests the stall feature against the server run by the InGame rule, with a second role connected
 * through game.peer. That role's requests go out as raw group/sub packets via InGame.send. Helpers
 * chain the client's screen steps: openTheStallOnTheField reaches the "Hoang" map and opens
 * "stal", putPotionsOn fills a place from the bag, and setUpBobsStall with lookAtBobsStall prepare
 * and view the other role's stall. Outcomes are checked on the client Player and its widgets and
 * in the server's role maps. Server effects are polled with InGame.await, while tap only waits a
 * fixed 200 ms.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.ea.product.InGame.send;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.ea.android.eadroid.plugin.device.MIDPDevice;
import com.ea.engine.core.EncodedConstants;


/**
 * The stall job from the start. On the field map (its record has the stall bit, mpty 8) the role
 * sets up its own stall through its screens: "stal" with 25 empty places, the bag ("fr"), a
 * potion's menu, the count and price, "Bày bán" (16/36); a second role (a raw connection) buys
 * from it (16/38) and the role's silver rises; the records (16/43) show the sale and "Thu sạp"
 * closes the stall (16/37). The other way round, the second role's stall is looked at ("vwbt")
 * (its tabs: goods, pets) and its goods and pets bought by the taps on their rows (16/38) with the
 * buyer's silver checked.
 */
@RunWith(RobolectricTestRunner.class)
public class StallJobsTest {
    @Rule
    public final InGame game = new InGame();
    /**
     * Set by other() from game.peerId. role(otherId) and bobsPotion need other() to have been
     * called first.
     */
    private int otherId;

    @Test
    public void theRolesStallOnTheFieldSellsToAnotherRoleForItsPrice() throws Exception {
        Player hero = game.enter("Hero");
        openTheStallOnTheField();
        Widget stal = MainMIDlet.getWidget("stal");
        assertEquals("Hero sạp hàng", ((ActionWidget) stal.findByName("twna")).getLabel());
        // Two of the bag's five potions go on at 10 silver each.
        putPotionsOn(2, "10");
        tap(stal.findByName("ctan"));
        // Waits until the server records the stall and the client is back on the map screen.
        InGame.await("the stall open", () -> role(hero.getId()).get("stall") != null && InGame.screen("risk"));
        // The role at its stall shows the stall's name.
        assertTrue(drawnTexts(hero).contains("Hero sạp hàng"));
        // Zeroing the seller's silver lets the sale's proceeds be read directly.
        role(hero.getId()).put("slver", 0);

        DataOutputStream bob = other("Bob");
        role(otherId).put("slver", 50);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        // The 16/38 body gives the stall owner's id first. The short 2 at the end is the count
        // bought.
        body.writeInt(hero.getId());
        body.writeLong(0);
        body.writeByte(0);
        body.writeShort(2);
        send(bob, 16, 38, bytes.toByteArray());
        // Two at 10 give the seller 20. Its potion count stays 3, because the two left the bag
        // when put on the stall.
        InGame.await("the sale", () -> hero.getInt2("slver") == 20 && countOf(hero, "drug") == 3);
        // The buyer's 50 minus the 20 paid.
        assertEquals(30, ((Number) role(otherId).get("slver")).intValue());

        InGame.run("go(stal)");
        InGame.await("the stall", () -> MainMIDlet.getWidget("stal") != null);
        tap(button(MainMIDlet.getWidget("stal"), "Ghi chép"));
        InGame.await("the records", () -> InGame.screen("tdjy")
                && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("tdrdlist")).getFirstChild() != null);
        // The first records row describes the sale: item name, count 2 and total 20.
        DataRecord sale = (DataRecord) ((LayoutPanel) UiLoader.getCurrentScreen().findByName("tdrdlist")).getFirstChild().getOwner();
        assertEquals("Bình máu", sale.getString2("left"));
        assertEquals(2, sale.getInt2("mid"));
        assertEquals(20, sale.getInt2("right"));

        InGame.run("!back");
        InGame.run("shoutan");
        // shoutan closes the stall: the server drops the stall entry and isInCombat is false
        // again.
        InGame.await("the stall closed", () -> role(hero.getId()).get("stall") == null && !hero.isInCombat());
    }

    /** What the role's piece writes on the map (Player.canDraw, which the board calls to paint it). */
    static Set<String> drawnTexts(Player role) {
        Set<String> texts = new HashSet<String>();
        // A Graphics stub that only collects the strings drawn; images are ignored.
        role.canDraw(new Graphics() {
            @Override
            public TextStyle getFont() {
                return EncodedConstants.cipherState;
            }

            @Override
            public void drawImage(Image image, int x, int y, int anchor) {
            }

            @Override
            public void drawString(String text, int x, int y, int anchor) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** The stall's places show before any goods are put on, each its frame. */
    @Test
    public void theStallShowsItsEmptyPlaces() throws Exception {
        game.enter("Hero");
        openTheStallOnTheField();
        // The first place of the empty list. Its "icolo" child must carry the attribute checked
        // below.
        Widget place = ((LayoutPanel) MainMIDlet.getWidget("stal").findByName("wplist")).firstSelectable();
        assertNotNull(place.findByName("icolo").getAttribute(WidgetNames.ATTRIBUTE_NAMES[3]));
    }

    /** The map is painted with the role at its open stall: the main screen's bar too ("Bay", face #3050c0). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMainScreenIsPaintedOnceTheStallIsOpen() throws Exception {
        Player hero = game.enter("Hero");
        openTheStallOnTheField();
        putPotionsOn(2, "10");
        tap(MainMIDlet.getWidget("stal").findByName("ctan"));
        InGame.await("the stall open", () -> role(hero.getId()).get("stall") != null && InGame.screen("risk"));
        MainMIDlet.closePopup(); // the flying list that openTheStallOnTheField leaves open
        // Gives the client a second to repaint the screen before the pixel is read.
        InGame.idle(1000);
        int pixel = MIDPDevice.screenBitmap.getPixel(92, 456);
        // The pixel's hex value is the failure message.
        assertTrue(Integer.toHexString(pixel), InGame.isColour(pixel, 0x3050C0));
    }

    /** The records' page jump ("jump", as a large screen's records over the stall offer it): the page typed in "inpt", "lfok". */
    @Test
    public void theRecordsJumpToTheTypedPage() throws Exception {
        Player hero = game.enter("Hero");
        List<Object[]> sales = new ArrayList<Object[]>();
        // Seven records ("Hàng 1" to "Hàng 7", count 1, price i). The second page is expected to
        // start at "Hàng 6", so five rows fill a page.
        for (int i = 1; i <= 7; i++)
            sales.add(new Object[] { "Hàng " + i, 1, i });
        role(hero.getId()).put("sales", sales);
        openTheStallOnTheField();
        tap(button(MainMIDlet.getWidget("stal"), "Ghi chép"));
        // The "lfmu" control shows only once the records span more than one page.
        InGame.await("two pages", () -> InGame.screen("tdjy") && UiLoader.getCurrentScreen().findByName("lfmu").isVisible());
        InGame.run("!back");
        InGame.run("jump");
        Widget input = UiLoader.getCurrentPopup();
        ((TextFieldWidget) input.findByName("txt")).setLabel("2");
        tap(input.findByName("lfok"));
        InGame.await("the second page", () -> {
            Widget row = InGame.screen("tdjy") ? ((LayoutPanel) MainMIDlet.getWidget("tdrdlist")).getFirstChild() : null;
            return row != null && "Hàng 6".equals(((DataRecord) row.getOwner()).getString2("left"));
        });
    }

    @Test
    public void goodsTakenDownGoBackToTheBagAndAnEmptyStallIsNotSetUp() throws Exception {
        Player hero = game.enter("Hero");
        openTheStallOnTheField();
        putPotionsOn(2, "10");
        Widget stal = MainMIDlet.getWidget("stal");
        LayoutPanel places = (LayoutPanel) stal.findByName("wplist");
        // After two of the five potions go on, the bag holds 3.
        assertEquals(3, hero.getEquipCache(0).findByCategoryType("prop", "drug").getShort("num"));
        tap(places.firstSelectable());
        // "xj" takes the selected place's goods down. The place empties and the bag is back to 5.
        tap(stal.findByName("xj"));
        assertTrue(((ItemSlot) places.firstSelectable().getOwner()).isEmpty());
        assertEquals(5, hero.getEquipCache(0).findByCategoryType("prop", "drug").getShort("num"));

        // With nothing on the stall, setting up is refused with an info popup, and no stall is
        // created on either side.
        tap(stal.findByName("ctan"));
        assertEquals("Hãy cho vào vật phẩm hoặc thú nuôi", MainMIDlet.getWidget("info").getOwner().getString("txt"));
        assertFalse(hero.isInCombat());
        assertNull(role(hero.getId()).get("stall"));
    }

    @Test
    public void anotherRolesGoodsAreBoughtByTappingTheirRow() throws Exception {
        Player hero = game.enter("Hero");
        setUpBobsStall();
        // 50 silver, then 2 potions at 10: the buyer keeps 30 and has 5 + 2 = 7 potions.
        role(hero.getId()).put("slver", 50);
        buyByTaps("2");
        InGame.await("the potions bought", () -> hero.getInt2("slver") == 30 && countOf(hero, "drug") == 7);
        // Bob's silver goes from unset to the 20 paid. His bag place drops from 5 to 3, and his
        // stall from 3 to the 1 awaited below.
        assertEquals(20, ((Number) role(otherId).get("slver")).intValue());
        assertEquals(3, ((Number) bobsPotion().get("num")).intValue());
        // the stall looked at again: 1 potion left on it
        InGame.await("the stall again", () -> ((ItemSlot) goods().getOwner()).getShort("num") == 1);
    }

    @Test
    public void theStallRefusesGoodsThatCostMoreThanTheBuyersSilver() throws Exception {
        Player hero = game.enter("Hero");
        setUpBobsStall();
        // 19 is one short of the 20 that two potions cost. Silver and both potion counts must stay
        // unchanged.
        role(hero.getId()).put("slver", 19);
        buyByTaps("2");
        InGame.await("the refusal", () -> MainMIDlet.getWidget("alert") != null);
        assertEquals("Không đủ bạc", ((TextWidget) MainMIDlet.getWidget("alert").findByName("txt")).getText());
        assertEquals(19, ((Number) role(hero.getId()).get("slver")).intValue());
        assertEquals(5, countOf(hero, "drug"));
        assertEquals(5, ((Number) bobsPotion().get("num")).intValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void anotherRolesPetIsBoughtByTappingItsRow() throws Exception {
        Player hero = game.enter("Hero");
        DataOutputStream bob = other("Bob");
        InGame.await("Bob's pet", () -> role(otherId).get("pets") != null);
        List<Map<String, Object>> bobsPets = (List<Map<String, Object>>) role(otherId).get("pets");
        int pet = ((Number) bobsPets.get(0).get("id")).intValue();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeUTF("Bob");
        body.writeShort(1);
        // The place fields are -1 here, where the potion's stall gives bag place 0/2.
        body.writeByte(-1);
        body.writeShort(-1);
        body.writeUTF("pet");
        body.writeInt(pet);
        body.writeShort(1);
        body.writeInt(40);
        // Offers the pet (count 1) at 40 silver.
        send(bob, 16, 36, bytes.toByteArray());
        InGame.await("Bob's stall", () -> role(otherId).get("stall") != null);
        role(hero.getId()).put("slver", 50);

        Menu2 vwbt = lookAtBobsStall("ptlist");
        tap(button(vwbt, "Thú nuôi"));
        tap(row("ptlist"));
        Widget ptmg = MainMIDlet.getWidget("ptmg");
        assertEquals("40", ((ActionWidget) ptmg.findByName("price")).getLabel());
        tap(button(ptmg, "Mua"));
        // 50 minus the 40 price leaves 10.
        InGame.await("the pet bought", () -> hero.petMap.get(new Integer(pet)) != null && hero.getInt2("slver") == 10);
        // bobsPets is the server's own list read earlier, so the sale empties it in place.
        assertTrue(bobsPets.isEmpty());
        assertEquals(40, ((Number) role(otherId).get("slver")).intValue());
    }

    /** Flies to the field and opens the own stall ("stal"). */
    private static void openTheStallOnTheField() throws InterruptedException {
        InGame.run("go(flyg)");
        InGame.await("the maps", () -> field() != null);
        // The cmen action gets the "Hoang" row's datapd record as its argument.
        UiLoader.handleAction(UiLoader.parseAction("cmen(this.datapd)", field()));
        InGame.await("the field", () -> InGame.screen("risk") && RiskScene.instance != null
                && "Hoang".equals(RiskScene.instance.getMapName()) && RiskScene.overlayScene == null);
        InGame.run("go(stal)");
        InGame.await("the stall", () -> MainMIDlet.getWidget("stal") != null);
    }

    /** Puts count of the bag's potions on the stall at that price: bag, the potion's menu, count and price. */
    private static void putPotionsOn(int count, String price) throws InterruptedException {
        tap(MainMIDlet.getWidget("stal").findByName("fr"));
        Widget potion = null;
        // Keeps the last row whose item type is "drug".
        for (Widget row = ((LayoutPanel) MainMIDlet.getWidget("ppbp").findByName("pali")).firstSelectable(); row != null; row = row.nextSibling)
            if ("drug".equals(((ItemSlot) row.getOwner()).getType2()))
                potion = row;
        tap(potion);
        // The potion's menu ("stmu") has its own "fr" button, which opens the count input.
        tap(MainMIDlet.getWidget("stmu").findByName("fr"));
        Widget input = MainMIDlet.getWidget("iptnum");
        // The count field starts at the whole stack of 5.
        assertEquals("5", ((TextFieldWidget) input.findByName("mcnum")).getLabel());
        ((TextFieldWidget) input.findByName("mcnum")).setLabel("" + count);
        ((TextFieldWidget) input.findByName("mcdj")).setLabel(price);
        tap(button(input, "Bày bán"));
        ItemSlot goods = (ItemSlot) ((LayoutPanel) MainMIDlet.getWidget("stal").findByName("wplist")).firstSelectable().getOwner();
        assertEquals(count, goods.getShort("num"));
    }

    /** Looks at Bob's stall (16/39, as a role's card asks it), taps its first goods and buys count. */
    private void buyByTaps(String count) throws InterruptedException {
        // The tab switches are checked first: "xq" shows on the pets tab and hides again on the
        // goods tab.
        Menu2 vwbt = lookAtBobsStall("imlist");
        assertEquals("Bob", ((ActionWidget) vwbt.findByName("name2")).getLabel());
        tap(button(vwbt, "Thú nuôi"));
        assertTrue(vwbt.findByName("xq").isVisible());
        tap(button(vwbt, "Vật phẩm"));
        assertFalse(vwbt.findByName("xq").isVisible());
        tap(goods());
        Widget wpmg = MainMIDlet.getWidget("wpmg");
        // The buy dialog starts at all 3 on the stall and shows the unit price of 10.
        assertEquals("3", ((TextFieldWidget) wpmg.findByName("num")).getLabel());
        assertEquals("10", ((ActionWidget) wpmg.findByName("price")).getLabel());
        ((TextFieldWidget) wpmg.findByName("num")).setLabel(count);
        tap(button(wpmg, "Mua"));
    }

    /** Looks at Bob's stall (16/39, as a role's card asks it) until that list has a row. */
    private Menu2 lookAtBobsStall(String list) throws InterruptedException {
        // The look id is set on the local player before the 16/39 request with the same id is
        // queued.
        Player.localPlayer.setInt2("lookid", otherId);
        ActivityScreen.sender.newMessage((byte) 16, (byte) 39).writeInt(otherId).enqueue();
        InGame.await("Bob's stall", () -> InGame.screen("vwbt") && row(list) != null);
        return UiLoader.getCurrentScreen();
    }

    private static Widget goods() {
        return row("imlist");
    }

    private static Widget row(String list) {
        // null when the list has no selectable row, which lets awaits poll on it.
        return ((LayoutPanel) MainMIDlet.getWidget("vwbt").findByName(list)).firstSelectable();
    }

    /** A tap on the widget: its action. */
    private static void tap(Widget widget) throws InterruptedException {
        // fireAction must report that an action ran. The fixed 200 ms wait lets the client handle
        // it.
        assertTrue(((ActionWidget) widget).fireAction());
        InGame.idle(200);
    }

    /** The button with that label. */
    private static Widget button(Widget root, String label) {
        // Depth-first search. Text fields never match even with that label, and the first match in
        // child order wins, or null if none does.
        if (root instanceof ActionWidget && !(root instanceof TextFieldWidget) && label.equals(((ActionWidget) root).getLabel()))
            return root;
        for (Widget child = root.getFirstChild(); child != null; child = child.nextSibling) {
            Widget found = button(child, label);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Bob's stall "Bob" sells 3 of the 5 potions of his bag's place 0/2 at 10 silver each. */
    private void setUpBobsStall() throws Exception {
        DataOutputStream bob = other("Bob");
        // bobsPotion throws until Bob's items exist on the server, so exceptions count as not
        // ready.
        InGame.await("Bob's bag", () -> {
            try {
                return bobsPotion() != null;
            } catch (Exception e) {
                return false;
            }
        });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(bytes);
        body.writeUTF("Bob");
        body.writeShort(1);
        body.writeByte(0);
        body.writeShort(2);
        body.writeUTF("prop");
        @SuppressWarnings("unchecked")
        Map<String, Object> item = (Map<String, Object>) bobsPotion().get("item");
        // The stall entry names the potion by its item id from Bob's bag.
        body.writeInt(((Number) item.get("id")).intValue());
        // 3 of the stack of 5, at 10 each.
        body.writeShort(3);
        body.writeInt(10);
        send(bob, 16, 36, bytes.toByteArray());
        InGame.await("Bob's stall", () -> role(otherId).get("stall") != null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> bobsPotion() throws Exception {
        Object items = role(otherId).get("items");
        // Reads the private "bag" field by reflection: a two-dimensional array of slot maps.
        Field bag = items.getClass().getDeclaredField("bag");
        bag.setAccessible(true);
        // Place [0][2], where Bob's potion stack lies.
        return ((Map<String, Object>[][]) bag.get(items))[0][2];
    }

    private static int countOf(Player hero, String type) {
        int count = 0;
        // Sums counts over the non-empty slots of equip 0 whose type matches.
        for (ListNode node = hero.getEquip(0).getItems().getFirst(); node != null; node = node.getNext()) {
            ItemSlot slot = (ItemSlot) node;
            if (!slot.isEmpty() && type.equals(slot.getType2()))
                count += slot.getCount();
        }
        return count;
    }

    private Map<String, Object> role(int id) {
        return game.roles().get(id);
    }

    private DataOutputStream other(String name) throws Exception {
        DataOutputStream out = game.peer(name);
        otherId = game.peerId;
        return out;
    }

    private static Widget field() {
        // null until the "flyg" screen exists and lists a "Hoang" row, so callers poll it.
        Widget flyg = MainMIDlet.getWidget("flyg");
        if (flyg == null)
            return null;
        for (Widget row = ((LayoutPanel) flyg.findByName("flct")).firstSelectable(); row != null; row = row.nextSibling)
            if (row.getAttribute("datapd") != null && "Hoang".equals(((ValueNode) row.getAttribute("datapd")).getString("name")))
                return row;
        return null;
    }
}
