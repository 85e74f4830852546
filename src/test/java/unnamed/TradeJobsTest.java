package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * The trade jobs from the start: an NPC's shop buys the role's sword and coat (20 and 15 silver)
 * and sells healing potions at 25 silver each. The role starts without silver.
 */
@RunWith(RobolectricTestRunner.class)
public class TradeJobsTest {
    private InGame game;

    @Before
    public void start() throws Exception {
        game = new InGame();
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void theShopBuysTheRolesEquipmentAndSellsAPotionForTheSilver() throws Exception {
        Player hero = game.enter("Hero");
        talkToTheElder();
        InGame.run("go(nsell)");
        InGame.await("the selling screen", () -> InGame.screen("nsell"));
        sell(hero, "hand");
        sell(hero, "bosom");
        InGame.await("35 silver", () -> hero.getInt2("slver") == 35);
        assertNull(ItemJobsTest.slot(hero, "pequp", "hand"));

        openShop();
        DataRecord potion = (DataRecord) ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild().getOwner();
        assertEquals("Bình máu", potion.getName());
        assertEquals("25bạc", potion.getString2("pnum") + potion.getString2("pnam"));
        buy(potion, 1);
        InGame.await("the potion bought", () -> hero.getInt2("slver") == 10
                && countOf(hero, "drug") == 6);
    }

    @Test
    public void theShopRefusesGoodsThatCostMoreThanTheRolesSilver() throws Exception {
        Player hero = game.enter("Hero");
        role(hero).put("slver", 49);
        talkToTheElder();
        openShop();
        DataRecord potion = (DataRecord) ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild().getOwner();
        buy(potion, 2);
        InGame.await("the refusal", () -> MainMIDlet.getWidget("alert") != null);
        assertEquals("Không đủ bạc", ((TextWidget) MainMIDlet.getWidget("alert").findByName("txt")).getText());
        assertEquals(49, ((Number) role(hero).get("slver")).intValue());
        assertEquals(5, countOf(hero, "drug"));
    }

    @Test
    public void theMallListsItsGoodsWithPricesOfTheSmallerMoneySplit() throws Exception {
        Player hero = game.enter("Hero");
        InGame.run("go(mbuy,meqst)");
        InGame.await("the mall's goods", () -> InGame.screen("mbuy")
                && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getLastChild() != null
                && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getLastChild().getOwner() != null
                && "Áo gấm".equals(((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getLastChild().getOwner().getValue("name")));
        LayoutPanel goods = (LayoutPanel) UiLoader.getCurrentScreen().findByName("pali");
        Widget potion = goods.getFirstChild(), coat = goods.getLastChild();
        assertEquals("3", ((EditBox) potion.findByName("jy")).getLabel());
        assertEquals("2", ((EditBox) coat.findByName("jy")).getLabel());
        assertEquals("50", ((EditBox) coat.findByName("yy")).getLabel());

        ItemJobsTest.act("gdes", potion.getOwner());
        InGame.await("the goods' detail", () -> MainMIDlet.getWidget("qpif") != null);
        String detail = ((TextWidget) MainMIDlet.getWidget("qpif").findByName("box")).getText();
        assertTrue(detail, detail.startsWith("Bình máu lớn<br/>"));
    }

    @Test
    public void aStallIsNotAllowedOnAMapWithoutTheStallFlag() throws Exception {
        game.enter("Hero");
        InGame.run("go(stal)");
        InGame.await("the message", () -> MainMIDlet.getWidget("info") != null);
        assertEquals("Bản đồ này không cho phép bày bán", ((TextWidget) MainMIDlet.getWidget("info").findByName("txt")).getText());
        assertNull(MainMIDlet.getWidget("stal"));
    }

    /** Walks to the elder east of the start: the NPC the shop's requests name. */
    private static void talkToTheElder() throws InterruptedException {
        for (int i = 0; i < 6 && ActivityScreen.chatPanel == null; i++) {
            InGame.await("the role at rest", () -> Player.localPlayer.isIdle());
            InGame.run("playright");
            InGame.idle(400);
        }
        InGame.await("the elder", () -> ActivityScreen.chatPanel != null);
        MainMIDlet.closePopup();
    }

    /** The shop entry of the NPC's menu ("slmenu(buy,...)"): the goods list. */
    private static void openShop() throws InterruptedException {
        ValueNode entry = new ValueNode();
        entry.setInt("id", 1);
        ItemJobsTest.act("slmenu", "buy", entry);
        InGame.await("the goods", () -> InGame.screen("nbuy")
                && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pali")).getFirstChild() != null);
    }

    private static void sell(Player hero, String type) throws InterruptedException {
        ItemSlot slot = hero.getEquipCache(0).findByCategoryType("pequp", type);
        ItemJobsTest.act("menu", slot);
        ItemJobsTest.act("gsel");
        ItemJobsTest.act("onac");
        ItemJobsTest.act("gbuy");
    }

    private static void buy(DataRecord goods, int count) throws InterruptedException {
        ItemJobsTest.act("menu", goods);
        ItemJobsTest.act("gbuyt");
        ((TextFieldWidget) MainMIDlet.getWidget("inpt").findByName("num")).setLabel(String.valueOf(count));
        ItemJobsTest.act("onac");
        ItemJobsTest.act("gbuy");
    }

    /** How many items of the type the bag's first page holds. */
    private static int countOf(Player hero, String type) {
        int count = 0;
        for (ListNode node = hero.getEquip(0).getItems().getFirst(); node != null; node = node.getNext()) {
            ItemSlot slot = (ItemSlot) node;
            if (!slot.isEmpty() && type.equals(slot.getType2()))
                count += slot.getCount();
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> role(Player hero) throws Exception {
        Method roles = GameServer.class.getDeclaredMethod("roles");
        roles.setAccessible(true);
        return ((Map<Integer, Map<String, Object>>) roles.invoke(game.server)).get(hero.getId());
    }
}
