/*
 * Drives the game client in Robolectric through the shop, the mall and the exchange, and checks
 * each deal by the money and items left on the role's record and in its bag. Each test enters a
 * role through the InGame rule. It reaches a screen with scripted commands (InGame.run) or with
 * ItemJobsTest.act, then polls with InGame.await until the widgets or the role's values show the
 * result. Role records are read and seeded through game.roles(), keyed by role id, so a test can
 * set a role's money before acting. The exchange tests add a second connection with game.peer and
 * post its offer as a raw message built by offer.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The trade jobs from the start: an NPC's shop buys the role's sword and coat (20 and 15 silver)
 * and sells healing potions at 25 silver each; the mall sells large potions at 3 gold; the
 * exchange trades gold for silver between roles. The role starts without silver and with 100 gold.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeJobsTest {
    /**
     * Each test gets a fresh game through this rule, and every helper here that reads roles or a
     * peer goes through this instance.
     */
    @Rule
    public final InGame game = new InGame();

    @Test
    public void theShopBuysTheRolesEquipmentAndSellsAPotionForTheSilver() throws Exception {
        Player hero = game.enter("Hero");
        talkToTheElder();
        InGame.run("go(nsell)");
        InGame.await("the selling screen", () -> InGame.screen("nsell"));
        // The two sells pay 20 for the sword and 15 for the coat, so slver goes from 0 to 35.
        sell(hero, "hand");
        sell(hero, "bosom");
        InGame.await("35 silver", () -> hero.getInt2("slver") == 35);
        // After the sale the equipment's hand slot is gone, and the selling list's first row holds
        // an empty slot.
        assertNull(ItemJobsTest.slot(hero, "pequp", "hand"));
        assertTrue(((ItemSlot) ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild().getOwner()).isEmpty());

        // openShop needs the elder's talk from above; the first row of its goods list is the
        // 25-silver potion.
        openShop();
        DataRecord potion = (DataRecord) ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild().getOwner();
        assertEquals("Bình máu", potion.getName());
        // Price and unit are two fields, joined here into one string.
        assertEquals("25bạc", potion.getString2("pnum") + potion.getString2("pnam"));
        buy(potion, 1);
        // 35 minus one potion at 25 leaves 10, and the five starting potions become six.
        InGame.await("the potion bought", () -> hero.getInt2("slver") == 10
                && countOf(hero, "drug") == 6);
    }

    @Test
    public void theShopRefusesGoodsThatCostMoreThanTheRolesSilver() throws Exception {
        Player hero = game.enter("Hero");
        // 49 is one short of two potions at 25 (50), so the purchase must be refused with nothing
        // changed.
        role(hero).put("slver", 49);
        talkToTheElder();
        openShop();
        DataRecord potion = (DataRecord) ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild().getOwner();
        buy(potion, 2);
        InGame.await("the refusal", () -> MainMIDlet.getWidget("alert") != null);
        assertEquals("Không đủ bạc", ((TextWidget) MainMIDlet.getWidget("alert").findByName("txt")).getText());
        // Read from the role's record in game.roles(), so this shows no money was taken.
        assertEquals(49, ((Number) role(hero).get("slver")).intValue());
        assertEquals(5, countOf(hero, "drug"));
    }

    @Test
    public void theMallListsItsGoodsWithPricesOfTheSmallerMoneySplit() throws Exception {
        Player hero = game.enter("Hero");
        // Opens the mall on its meqst tab; the wait also checks the row list, so the coat is
        // listed before its fields are read.
        InGame.run("go(mbuy,meqst)");
        // each tab lists its own goods: the equipment's the coat alone, the drugs' the potion
        InGame.await("the mall's goods", () -> InGame.screen("mbuy") && "[Áo gấm]".equals(GroupJobsTest.rows("mbuy", "pali").toString()));
        Widget coat = ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild();
        // The row's two price fields: jy 2 and yy 50 for the coat.
        assertEquals("2", ((EditBox) coat.findByName("jy")).getLabel());
        assertEquals("50", ((EditBox) coat.findByName("yy")).getLabel());
        // Switches the open mall to its drugs tab.
        InGame.run("mpwdrug");
        InGame.await("the drugs", () -> "[Bình máu lớn]".equals(GroupJobsTest.rows("mbuy", "pali").toString()));
        Widget potion = ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild();
        assertEquals("3", ((EditBox) potion.findByName("jy")).getLabel());
        // The large potion costs 3 in jy and 0 in yy; the later mall tests charge those 3 per
        // potion against jyb.
        assertEquals("0", ((EditBox) potion.findByName("yy")).getLabel());

        // gdes on the row's record opens the detail popup qpif, whose text starts with the name
        // and a <br/> break.
        ItemJobsTest.act("gdes", potion.getOwner());
        InGame.await("the goods' detail", () -> MainMIDlet.getWidget("qpif") != null);
        String detail = ((TextWidget) MainMIDlet.getWidget("qpif").findByName("box")).getText();
        assertTrue(detail, detail.startsWith("Bình máu lớn<br/>"));
    }

    @Test
    public void aRoleBuysGoodsInTheMallForItsGold() throws Exception {
        Player hero = game.enter("Hero");
        // Two large potions at 3 each: jyb drops from 100 to 94 and the five starting potions
        // become seven.
        buyInMall(openMall(), 2);
        InGame.await("the potions bought", () -> hero.getInt2("jyb") == 94 && countOf(hero, "drug") == 7);
    }

    @Test
    public void theMallsPurchaseLeavesTheGoldInSight() throws Exception {
        game.enter("Hero");
        ItemJobsTest.act("gdes", openMall().getOwner());
        InGame.await("the purchase", () -> MainMIDlet.getWidget("scmg") != null);
        // Gives the popup time to lay out before positions are compared.
        InGame.idle(500);
        Widget gold = UiLoader.getCurrentScreen().findByName("jyb");
        Widget box = MainMIDlet.getWidget("scmg").getFirstChild(); // the popup's filled box
        // The popup's bottom edge must not pass the top of the jyb widget, so the count stays
        // visible.
        assertTrue(box.getAbsoluteY() + box.getHeight() <= gold.getAbsoluteY());
    }

    @Test
    public void theMallsCountTakesANumberTooLongToReadAsItsLargest() throws Exception {
        game.enter("Hero");
        ItemJobsTest.act("gdes", openMall().getOwner());
        InGame.await("the purchase", () -> MainMIDlet.getWidget("scmg") != null);
        TextFieldWidget count = (TextFieldWidget) MainMIDlet.getWidget("scmg").findByName("ipnum");
        // Twenty digits are too many for an int or a long; the field keeps 99 instead of failing
        // or keeping the text.
        count.setLabel("99999999999999999999");
        assertEquals("99", count.getLabel());
    }

    @Test
    public void theMallsChosenGoodsShowTheirPrice() throws Exception {
        game.enter("Hero");
        ActionWidget potion = (ActionWidget) openMall();
        // The tap must land on the potion's row; the await proves it chose the row by its
        // displayWidget being set.
        InGame.idle(1000);
        InGame.tap(160, 100);
        InGame.await("the potion chosen", () -> potion.displayWidget != null);
        assertEquals("3", ((EditBox) potion.displayWidget.findByName("jy")).getLabel());
    }

    @Test
    public void theMallRefusesGoodsThatCostMoreThanTheRolesGold() throws Exception {
        Player hero = game.enter("Hero");
        // 5 is one short of 2 × 3 = 6, so the mall refuses and neither jyb nor the five potions
        // change.
        role(hero).put("jyb", 5);
        buyInMall(openMall(), 2);
        InGame.await("the refusal", () -> MainMIDlet.getWidget("alert") != null);
        assertEquals("Không đủ Kim nguyên", ((TextWidget) MainMIDlet.getWidget("alert").findByName("txt")).getText());
        assertEquals(5, ((Number) role(hero).get("jyb")).intValue());
        assertEquals(5, countOf(hero, "drug"));
    }

    @Test
    public void aRoleBuysGoldThatAnotherRolePutOnTheExchange() throws Exception {
        Player hero = game.enter("Hero");
        // 5 gold at 30 silver each; the fee is 3 silver
        Map<String, Object> seller = sellerOffers(30, 5, 3);
        // 200 covers the two pieces bought below (2 × 30 = 60).
        role(hero).put("slver", 200);
        DataRecord offer = goldOnSale();
        // The offer's left field holds the seller's name.
        assertEquals("Seller", offer.getString2("left"));
        ItemJobsTest.act("stjymenu", offer);
        TextFieldWidget count = (TextFieldWidget) UiLoader.getCurrentScreen().findByName("bjy");
        // The count field starts at the offer's whole 5 and is cut to 2 before buying.
        assertEquals("5", count.getLabel());
        count.setLabel("2");
        ItemJobsTest.act("buyjy");
        // Trace: jyb 100 + 2 = 102, slver 200 − 60 = 140, and the offer's left1 5 − 2 = 3.
        InGame.await("the gold bought", () -> hero.getInt2("jyb") == 102 && hero.getInt2("slver") == 140
                && offer.getInt2("left1") == 3);
        // The seller's 3 silver went on the fee, so its 60 is exactly the 2 × 30 paid; its jyb
        // lost all 5 when it posted (100 − 5 = 95).
        assertEquals(60, ((Number) seller.get("slver")).intValue());
        assertEquals(95, ((Number) seller.get("jyb")).intValue());
    }

    @Test
    public void thePostingShowsItsTotalAndFeeAsThePriceAndCountAreTypedInTheirFields() throws Exception {
        game.enter("Hero");
        InGame.run("go(jyjy)");
        InGame.await("the exchange", () -> InGame.screen("jyjy"));
        // sale opens the exchange's posting page.
        ItemJobsTest.act("sale");
        Widget page = UiLoader.getCurrentScreen();
        // Each field takes the key command directly, with no focus change, so both get 9.
        page.findByName("cspr").handleCommand((byte) 10, 1 << 18); // the digit 9
        page.findByName("csnum").handleCommand((byte) 10, 1 << 18);
        // The total is price × count, 9 × 9 = 81, and the fee shown for it is 1.
        assertEquals("81", ((EditBox) page.findByName("cstpr")).getLabel());
        assertEquals("1", ((EditBox) page.findByName("csfy")).getLabel());
    }

    @Test
    public void aRoleRevokesItsOfferAndGetsItsGoldBack() throws Exception {
        Player hero = game.enter("Hero");
        // 10 silver covers the fee on a total of 20 × 10 = 200; after posting, jyb is 100 − 10 =
        // 90 and slver 10 − 4 = 6.
        role(hero).put("slver", 10);
        postSale(20, 10);
        InGame.await("the offer posted", () -> hero.getInt2("jyb") == 90 && hero.getInt2("slver") == 6
                && MainMIDlet.getWidget("alert") != null);
        // The posting ends with an alert, which is closed before switching to the own-offers tab.
        MainMIDlet.closePopup();
        ItemJobsTest.act("wdjy");
        InGame.await("the own offers", () -> first("wjylt") != null);
        DataRecord offer = first("wjylt");
        // The whole 10 is still left on the offer.
        assertEquals(10, offer.getInt2("left1"));
        ItemJobsTest.act("selectjy", offer);
        ItemJobsTest.act("cxjy");
        // Revoking returns all 10 (90 + 10 = 100) and empties the own-offers list, but the
        // 4-silver fee stays paid.
        InGame.await("the gold back", () -> hero.getInt2("jyb") == 100 && first("wjylt") == null);
        assertEquals(6, hero.getInt2("slver"));
        // Back on the map the role shows its name, and no tab's key over it.
        InGame.run("!back");
        InGame.await("the map", () -> InGame.screen("risk"));
        Set<String> texts = StallJobsTest.drawnTexts(hero);
        assertTrue(texts.toString(), texts.contains("Hero") && !texts.contains("wdjy"));
    }

    @Test
    public void theExchangeRefusesASaleOfMoreGoldThanTheRoleHas() throws Exception {
        Player hero = game.enter("Hero");
        role(hero).put("slver", 100);
        // 101 is one more than the role's 100 jyb; both jyb and the 100 slver stay as they were,
        // so no fee is taken either.
        postSale(20, 101);
        InGame.await("the refusal", () -> MainMIDlet.getWidget("alert") != null);
        assertEquals("Không đủ Kim nguyên", ((TextWidget) MainMIDlet.getWidget("alert").findByName("txt")).getText());
        assertEquals(100, ((Number) role(hero).get("jyb")).intValue());
        assertEquals(100, ((Number) role(hero).get("slver")).intValue());
    }

    @Test
    public void theExchangeRefusesGoldThatCostsMoreThanTheRolesSilver() throws Exception {
        Player hero = game.enter("Hero");
        // The seller offers 40 at 1 silver each, with no silver of its own. buyjy is sent without
        // touching the count field. In the exchange test above that field starts at the offer's
        // whole count, here 40 against 39.
        sellerOffers(1, 40, 0);
        role(hero).put("slver", 39);
        ItemJobsTest.act("stjymenu", goldOnSale());
        ItemJobsTest.act("buyjy");
        InGame.await("the refusal", () -> MainMIDlet.getWidget("alert") != null);
        assertEquals("Không đủ bạc", ((TextWidget) MainMIDlet.getWidget("alert").findByName("txt")).getText());
        assertEquals(39, ((Number) role(hero).get("slver")).intValue());
        assertEquals(100, ((Number) role(hero).get("jyb")).intValue());
    }

    @Test
    public void theShopOfALimitedTimeShowsWhatIsLeftOfEachGoods() throws Exception {
        game.enter("Hero");
        talkToTheElder();
        // Opens the limited-time shop with argument 1; the wait needs both the popup and its first
        // row before the row is read.
        InGame.run("go(psgm,1)");
        InGame.await("the goods", () -> MainMIDlet.getWidget("psgm") != null
                && ((LayoutPanel) MainMIDlet.getWidget("psgm").findByName("list")).getFirstChild() != null);
        Widget potion = ((LayoutPanel) MainMIDlet.getWidget("psgm").findByName("list")).getFirstChild();
        // The fresh shop shows 100/100 in the potion's sy field.
        assertEquals("100/100", ((EditBox) potion.findByName("sy")).getLabel());
    }

    @Test
    public void theBuyingListGoesBackWithItsCountdownStopped() throws Exception {
        game.enter("Hero");
        talkToTheElder();
        InGame.run("go(psmc,11)");
        InGame.await("the buying list", () -> MainMIDlet.getWidget("psmc") != null
                && TaskWorker.incWorker.hasTask(ShopCommandHandler.getInstance(), 5261312));
        InGame.tap(232, 404); // "Quay lại"
        InGame.await("the list closed", () -> MainMIDlet.getWidget("psmc") == null);
        // Waits past the close so a task still pending would be seen; the map screen must be back
        // and the countdown task gone.
        InGame.idle(500);
        assertTrue(InGame.screen("risk"));
        assertTrue(!TaskWorker.incWorker.hasTask(ShopCommandHandler.getInstance(), 5261312));
    }

    @Test
    public void aStallIsNotAllowedOnAMapWithoutTheStallFlag() throws Exception {
        game.enter("Hero");
        // The starting map lacks the stall flag, so go(stal) shows an info message and no stall
        // popup.
        InGame.run("go(stal)");
        InGame.await("the message", () -> MainMIDlet.getWidget("info") != null);
        assertEquals("Bản đồ này không cho phép bày bán", ((TextWidget) MainMIDlet.getWidget("info").findByName("txt")).getText());
        assertNull(MainMIDlet.getWidget("stal"));
    }

    /** Walks up to the NPCs' row and to the elder, east of the start: the NPC the shop's requests name. */
    private static void talkToTheElder() throws InterruptedException {
        InGame.toTheNpcsRow();
        // Each pass waits for the role to stop, steps right and pauses 400 ms; at most six steps
        // are taken, ending as soon as the elder's chat panel opens.
        for (int i = 0; i < 6 && ActivityScreen.chatPanel == null; i++) {
            InGame.await("the role at rest", () -> Player.localPlayer.isIdle());
            InGame.run("playright");
            InGame.idle(400);
        }
        // Times out if six steps did not reach the elder; the talk's popup is closed before the
        // shop is opened.
        InGame.await("the elder", () -> ActivityScreen.chatPanel != null);
        MainMIDlet.closePopup();
    }

    /** The shop entry of the NPC's menu ("slmenu(buy,...)"): the goods list. */
    private static void openShop() throws InterruptedException {
        // The entry carries id 1 and is passed with buy to slmenu.
        ValueNode entry = new ValueNode();
        entry.setInt("id", 1);
        ItemJobsTest.act("slmenu", "buy", entry);
        // Waits until a row is listed, since callers read the first row's owner at once.
        InGame.await("the goods", () -> InGame.screen("nbuy")
                && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild() != null);
    }

    /**
     * Runs the item's menu, then gsel, onac and gbuy in that order.
     */
    private static void sell(Player hero, String type) throws InterruptedException {
        // The item is looked up by category pequp and type in the first equipment cache.
        ItemSlot slot = hero.getEquipCache(0).findByCategoryType("pequp", type);
        ItemJobsTest.act("menu", slot);
        ItemJobsTest.act("gsel");
        ItemJobsTest.act("onac");
        ItemJobsTest.act("gbuy");
    }

    private static void buy(DataRecord goods, int count) throws InterruptedException {
        // Opens the goods' menu, asks for a count with gbuyt, types it into the inpt popup's
        // field, confirms with onac and buys with gbuy.
        ItemJobsTest.act("menu", goods);
        ItemJobsTest.act("gbuyt");
        ((TextFieldWidget) MainMIDlet.getWidget("inpt").findByName("txt")).setLabel(String.valueOf(count));
        ItemJobsTest.act("onac");
        ItemJobsTest.act("gbuy");
    }

    /** The mall's first drug (the large potion). */
    private static Widget openMall() throws InterruptedException {
        InGame.run("go(mbuy,mpwdrug)");
        // The row's owner must be set too, since callers act on getOwner() of the returned row.
        InGame.await("the mall's goods", () -> InGame.screen("mbuy")
                && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild() != null
                && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild().getOwner() != null);
        return ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild();
    }

    /** Chooses the goods (their purchase "scmg" shows), sets the count and buys. */
    private static void buyInMall(Widget goods, int count) throws InterruptedException {
        // gdes on the record opens the purchase popup scmg; the count goes into its ipnum field
        // and gbuy buys.
        ItemJobsTest.act("gdes", goods.getOwner());
        InGame.await("the purchase", () -> MainMIDlet.getWidget("scmg") != null);
        ((TextFieldWidget) MainMIDlet.getWidget("scmg").findByName("ipnum")).setLabel(String.valueOf(count));
        ItemJobsTest.act("gbuy");
    }

    /** Posts a sale of count gold at price silver each on the exchange's posting page. */
    private static void postSale(int price, int count) throws InterruptedException {
        // The result is not awaited here; callers wait for the alert or the new values.
        InGame.run("go(jyjy)");
        InGame.await("the exchange", () -> InGame.screen("jyjy"));
        ItemJobsTest.act("sale");
        ((TextFieldWidget) UiLoader.getCurrentScreen().findByName("cspr")).setLabel(String.valueOf(price));
        ((TextFieldWidget) UiLoader.getCurrentScreen().findByName("csnum")).setLabel(String.valueOf(count));
        ItemJobsTest.act("salejyb");
    }

    /** A second role, "Seller", with that silver, puts count gold on the exchange at price silver each. */
    private Map<String, Object> sellerOffers(int price, int count, int silver) throws Exception {
        // A second connection enters as Seller, and its record is found through game.peerId.
        DataOutputStream peer = game.peer("Seller");
        Map<String, Object> seller = role(game.peerId);
        // Set before posting, since the posting's fee is taken from it.
        seller.put("slver", silver);
        // Sends message 14,8 with a sale body; the wait then sees count withdrawn from jyb, which
        // holds only while the peer starts with 100.
        InGame.send(peer, 14, 8, offer(1, price, count));
        InGame.await("the offer", () -> ((Number) seller.get("jyb")).intValue() == 100 - count);
        return seller;
    }

    /** Opens the exchange on the gold on sale: its first offer. */
    private static DataRecord goldOnSale() throws InterruptedException {
        InGame.run("go(jyjy)");
        // Both the screen and a first offer in bjylt are awaited.
        InGame.await("the gold on sale", () -> InGame.screen("jyjy") && first("bjylt") != null);
        return first("bjylt");
    }

    /** The first offer of the exchange's list; null when it has none. */
    private static DataRecord first(String list) {
        // An empty list has no first child, which gives null.
        Widget row = ((LayoutPanel) UiLoader.getCurrentScreen().findByName(list)).getFirstChild();
        return row == null ? null : (DataRecord) row.getOwner();
    }

    /** The body of an exchange posting (14,8): sale (1) or purchase (0), price, count. */
    private static byte[] offer(int sell, int price, int count) throws Exception {
        // The body is 9 bytes: one byte for sale or purchase, then price and count as 4-byte
        // big-endian ints, as DataOutputStream writes them.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(sell);
        out.writeInt(price);
        out.writeInt(count);
        return bytes.toByteArray();
    }

    /** How many items of the type the bag's first page holds. */
    private static int countOf(Player hero, String type) {
        int count = 0;
        // Only the first bag page, getEquip(0), is counted; each matching slot adds its whole
        // count, so a stack of 5 adds 5.
        for (ListNode node = hero.getEquip(0).getItems().getFirst(); node != null; node = node.getNext()) {
            ItemSlot slot = (ItemSlot) node;
            if (!slot.isEmpty() && type.equals(slot.getType2()))
                count += slot.getCount();
        }
        return count;
    }

    /**
     * Both overloads read the role's record from game.roles() by id.
     */
    private Map<String, Object> role(Player hero) throws Exception {
        return role(hero.getId());
    }

    private Map<String, Object> role(int id) {
        return game.roles().get(id);
    }
}
