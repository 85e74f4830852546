/*
 * Drives each enhancement workshop of the client through a full use and checks the item's new
 * values, the dialog text and the money taken. Items a workshop needs are made on the server by
 * give. It calls server.ItemRoutes and the server's sessions through reflection, writes the item
 * into the role's first bag page and sends the client the addition message a new item gets. Each
 * test then opens the workshop with open, drops items into its places with putInto, runs the
 * workshop's command through act and waits on the dialog with awaitText. awaitText, slot and act
 * are package-level, for other tests to call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * The enhancement workshops from the start (luyện kim is in ItemJobsTest). A new role starts with a
 * wooden sword (grade 1), a cloth coat and potions; the materials a workshop needs are put into its
 * bag on the server, which tells the client as it does of any item added (7,-1).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkshopJobsTest {
    /**
     * Each test gets a fresh game; give reaches game.server and game.roles() through it.
     */
    @Rule
    public final InGame game = new InGame();

    @Test
    public void khoiLinhOpensASoulPlaceOfTheEquipmentForItsPrice() throws Exception {
        Player hero = game.enter("Hero");
        // 100 slver against a price of 67 leaves 33.
        role(hero).put("slver", 100);
        // Two stones are given so one is left after the use, which shows a single stone is spent.
        give(hero, "prop", 2, "name", "Khởi linh châu", "icon", "it_drug.cpng", "type", "qlz", "grade", 1, "numax", 20);
        InGame.await("the stone in the bag", () -> slot(hero, "prop", "qlz") != null);
        open("zbql");
        // The sword goes into the put place and the stone into the qlz place, after which the
        // stone is held under zb10 of the role's values.
        putInto(hero.getEquipCache(0).findByCategoryType("pequp", "hand"), "zbql", "put");
        putInto(hero.getEquipCache(0).findByCategoryType("prop", "qlz"), "zbql", "qlz");
        assertEquals("Khởi linh châu", ((ItemSlot) hero.getValue("zb10")).getName2());
        // The price is read from the workshop's record after both places are filled.
        assertEquals("67", MainMIDlet.getWidget("zbql").getOwner().getString("price"));
        act("qlzb");
        awaitText("Khởi linh thành công: Kiếm gỗ, Hồn 0/1");
        // The sword's hsxm becomes 1, matching Hồn 0/1 in the message.
        assertEquals(1, slot(hero, "pequp", "hand").getItem().getByte("hsxm"));
        // 2 − 1 = 1 stone and 100 − 67 = 33 slver.
        InGame.await("one stone used and the price paid", () -> slot(hero, "prop", "qlz").getCount() == 1
                && hero.getInt2("slver") == 33);
    }

    @Test
    public void tucHonFillsAnOpenSoulPlaceForItsPrice() throws Exception {
        Player hero = game.enter("Hero");
        role(hero).put("slver", 100);
        // The coat has hsxm 1 and no hsxc, so its one place is open; the id from give finds it
        // again.
        int coat = give(hero, "pequp", 1, "name", "Giáp hồn", "icon", "it_cloth.cpng", "type", "bosom", "grade", 2, "wearcur", 60,
                "wearmax", 60, "hsxm", 1);
        give(hero, "prop", 1, "name", "Tục hồn thạch", "icon", "it_drug.cpng", "type", "xhz", "grade", 1, "numax", 20);
        InGame.await("the stone in the bag", () -> slot(hero, "prop", "xhz") != null);
        open("zbxh");
        putInto(hero.getEquipCache(0).findByCategoryId("pequp", coat), "zbxh", "put");
        putInto(hero.getEquipCache(0).findByCategoryType("prop", "xhz"), "zbxh", "xhz");
        // Price 60: 100 − 60 leaves 40.
        assertEquals("60", MainMIDlet.getWidget("zbxh").getOwner().getString("price"));
        act("xhzb");
        awaitText("Tục hồn thành công: Giáp hồn, Hồn 1/1");
        assertEquals(1, hero.getEquip(0).findByCategoryId("pequp", coat).getItem().getByte("hsxc"));
        // The single stone is used up, so its slot is gone (null).
        InGame.await("the stone used and the price paid", () -> slot(hero, "prop", "xhz") == null && hero.getInt2("slver") == 40);
    }

    @Test
    public void phuHonMovesTheChosenSpiritToAnOpenSoulPlace() throws Exception {
        Player hero = game.enter("Hero");
        // taker has hsxm 1 and no spirit; giver below has hsxm 1, hsxc 1 and one spirit in its hsx
        // list.
        int taker = give(hero, "pequp", 1, "name", "Giáp mới", "icon", "it_cloth.cpng", "type", "bosom", "grade", 2, "hsxm", 1);
        List<Map<String, Object>> spirits = new ArrayList<Map<String, Object>>();
        // One spirit record: id, tag hp, value 5 and canm 1, as the item map holds it.
        Map<String, Object> hp = new HashMap<String, Object>();
        hp.put("id", 7001);
        hp.put("tag", "hp");
        hp.put("value", 5);
        hp.put("canm", 1);
        spirits.add(hp);
        int giver = give(hero, "pequp", 1, "name", "Giáp cũ", "icon", "it_cloth.cpng", "type", "bosom", "grade", 2, "hsxm", 1,
                "hsxc", 1, "hsx", spirits);
        give(hero, "prop", 1, "name", "Phụ hồn thạch", "icon", "it_drug.cpng", "type", "fhz", "grade", 1, "numax", 20);
        InGame.await("the stone in the bag", () -> slot(hero, "prop", "fhz") != null);
        open("zbfh");
        // Each row pairs a place of zbfh with the category the bag is searched in; ids holds the
        // item for the same row.
        String[][] places = { { "put1", "pequp" }, { "put2", "pequp" }, { "fhz", "prop" } };
        // Both coats are found by id, since they share the type bosom and a lookup by type would
        // not tell them apart.
        int[] ids = { taker, giver, slot(hero, "prop", "fhz").getItemId() };
        for (int i = 0; i < 3; i++) {
            putInto(hero.getEquipCache(0).findByCategoryId(places[i][1], ids[i]), "zbfh", places[i][0]);
        }
        // fhzb opens the choice popup hzy listing the giver's spirits as toggles.
        act("fhzb");
        PopupBox choice = (PopupBox) MainMIDlet.getWidget("hzy");
        ToggleGroup chli = (ToggleGroup) choice.findByName("chli");
        Toggle spirit = (Toggle) chli.getFirstChild();
        assertEquals("Sinh lực5", ((TextWidget) spirit.findByName("txt")).getText());
        chli.select(spirit, false);
        // After the toggle is selected, tran on hzy's chli group carries the choice on.
        InGame.run("tran(#hzy.#chli)");
        awaitText("Phụ hồn thành công: Giáp mới, Hồn 1/1");
        GameItem moved = (GameItem) hero.getEquip(0).findByCategoryId("pequp", taker).getItem();
        assertEquals(1, moved.getByte("hsxc"));
        // The taker now lists the spirit as one line ending in <br/>, and the giver's hsxc drops
        // from 1 to 0.
        assertEquals("  Sinh lực+5<br/>", moved.getSpiritLines());
        assertEquals(0, hero.getEquip(0).findByCategoryId("pequp", giver).getItem().getByte("hsxc"));
    }

    @Test
    public void repairMakesTheWearWholeForItsPrice() throws Exception {
        Player hero = game.enter("Hero");
        role(hero).put("slver", 100);
        // wearcur 30 of wearmax 50: 20 points of wear are missing, repaired for 40 slver.
        int coat = give(hero, "pequp", 1, "name", "Giáp cũ", "icon", "it_cloth.cpng", "type", "bosom", "grade", 2, "wearcur", 30,
                "wearmax", 50);
        InGame.await("the coat in the bag", () -> hero.getEquip(0).findByCategoryId("pequp", coat) != null);
        open("zbxl");
        act("menu", hero.getEquip(0).findByCategoryId("pequp", coat));
        // The item's menu on the repair screen shows the panel rpmel with the price.
        Widget panel = MainMIDlet.getWidget("rpmel");
        assertEquals("40", ((EditBox) panel.findByName("price")).getLabel());
        act("orep");
        awaitText("Sửa xong, giá 40 bạc");
        assertEquals(50, hero.getEquip(0).findByCategoryId("pequp", coat).getItem().getInt2("wearcur"));
        // 100 − 40 = 60.
        InGame.await("the price paid", () -> hero.getInt2("slver") == 60);
    }

    @Test
    public void repairIsRefusedWithoutTheSilverItCosts() throws Exception {
        Player hero = game.enter("Hero");
        // 39 is one short of the 40 the repair costs.
        role(hero).put("slver", 39);
        int coat = give(hero, "pequp", 1, "name", "Giáp cũ", "icon", "it_cloth.cpng", "type", "bosom", "grade", 2, "wearcur", 30,
                "wearmax", 50);
        InGame.await("the coat in the bag", () -> hero.getEquip(0).findByCategoryId("pequp", coat) != null);
        open("zbxl");
        act("menu", hero.getEquip(0).findByCategoryId("pequp", coat));
        act("orep");
        awaitText("Không đủ bạc");
        // The wear stays 30 and the role's record keeps 39 slver.
        assertEquals(30, hero.getEquip(0).findByCategoryId("pequp", coat).getItem().getInt2("wearcur"));
        assertEquals(39, ((Number) role(hero).get("slver")).intValue());
    }

    @Test
    public void thiLuyenRaisesTheFabaoLevelForItsPrice() throws Exception {
        Player hero = game.enter("Hero");
        role(hero).put("slver", 100);
        // A fabao at level 3; its category and type are both fb.
        int fabao = give(hero, "fb", 1, "name", "Hồ lô", "icon", "it_drug.cpng", "type", "fb", "grade", 1, "level", 3);
        InGame.await("the fabao in the bag", () -> hero.getEquip(0).findByCategoryId("fb", fabao) != null);
        open("fbtl");
        // Only the action fbtl is passed, with no extra argument, before the fabao is chosen.
        putInto(hero.getEquipCache(0).findByCategoryId("fb", fabao), "fbtl");
        // tlz holds the price, 80; 100 − 80 leaves 20 as the level goes from 3 to 4.
        assertEquals("80", MainMIDlet.getWidget("fbtl").getOwner().getString("tlz"));
        act("tlfb");
        awaitText("Thí luyện thành công: Hồ lô cấp 4");
        assertEquals(4, hero.getEquip(0).findByCategoryId("fb", fabao).getItem().getInt2("level"));
        InGame.await("the price paid", () -> hero.getInt2("slver") == 20);
    }

    @Test
    public void aFabaoTakenBackFromThiLuyenReturnsToItsBagPlace() throws Exception {
        Player hero = game.enter("Hero");
        int fabao = give(hero, "fb", 1, "name", "Hồ lô", "icon", "it_drug.cpng", "type", "fb", "grade", 1, "level", 3);
        InGame.await("the fabao in the bag", () -> hero.getEquip(0).findByCategoryId("fb", fabao) != null);
        open("fbtl");
        putInto(hero.getEquipCache(0).findByCategoryId("fb", fabao), "fbtl");
        // mess on the item under zb00, then cal, takes it out of the workshop.
        act("mess", hero.getValue("zb00"));
        act("cal");
        ItemSlot back = hero.getEquipCache(0).findByCategoryId("fb", fabao);
        assertNotNull("the fabao back in the bag", back);
        // It comes back as one piece in the bag, neither lost nor doubled.
        assertEquals(1, back.getShort("num"));
    }

    @Test
    public void ngungHoaRaisesTheFabaoLevelForTheCultivationItNeeds() throws Exception {
        Player hero = game.enter("Hero");
        // exp is put as a long, 100L, and read back with getLong.
        role(hero).put("exp", 100L);
        int fabao = give(hero, "fb", 1, "name", "Hồ lô", "icon", "it_drug.cpng", "type", "fb", "grade", 1, "level", 9);
        InGame.await("the fabao in the bag", () -> hero.getEquip(0).findByCategoryId("fb", fabao) != null);
        open("fblh");
        // The screen is fblh but the place's action is fbnh.
        putInto(hero.getEquipCache(0).findByCategoryId("fb", fabao), "fbnh");
        // fbxwz shows the 80 needed; 100 − 80 leaves 20 as the level goes from 9 to 10.
        assertEquals("80", MainMIDlet.getWidget("fblh").getOwner().getString("fbxwz"));
        act("nhfb");
        awaitText("Ngưng hóa thành công: Hồ lô cấp 10");
        assertEquals(10, hero.getEquip(0).findByCategoryId("fb", fabao).getItem().getInt2("level"));
        InGame.await("the cultivation used", () -> hero.getLong("exp") == 20);
    }

    @Test
    public void yshcOpensWithItsThreePlacesEmpty() throws Exception {
        game.enter("Hero");
        InGame.run("go(yshc)");
        InGame.await("the screen", () -> InGame.screen("yshc"));
        // zc00, fc00 and wp00 are slots on the screen's record and must start empty.
        ValueNode places = MainMIDlet.getWidget("yshc").getOwner();
        for (String place : new String[] { "zc00", "fc00", "wp00" })
            assertTrue(place, ((ItemSlot) places.getValue(place)).isEmpty());
    }

    @Test
    public void lockingAndUnlockingOpenForEquipmentOrPets() throws Exception {
        game.enter("Hero");
        // The argument picks what is locked: pequp gives the equipment texts and pet the pet
        // texts, trailing spaces included.
        InGame.run("go(sdzb,pequp)");
        InGame.await("the lock screen", () -> InGame.screen("sdzb"));
        Widget lock = MainMIDlet.getWidget("sdzb");
        assertEquals("Khoá trang bị ", ((TextWidget) lock.findByName("title")).getText());
        assertEquals("Cho vào trang bị ", ((LabelBox) lock.findByName("fran")).getLabel());
        InGame.run("go(jszb,pet)");
        InGame.await("the unlock screen", () -> InGame.screen("jszb"));
        Widget unlock = MainMIDlet.getWidget("jszb");
        assertEquals("Mở khoá thú nuôi", ((TextWidget) unlock.findByName("title")).getText());
        assertEquals("Cho vào thú nuôi ", ((LabelBox) unlock.findByName("fran")).getLabel());
    }

    /** The text of the dialog on top, once it is the expected one. */
    static void awaitText(String text) throws InterruptedException {
        // The instanceof check lets the poll pass over a top popup whose txt widget is missing or
        // of another type instead of throwing.
        InGame.await(text, () -> UiLoader.getCurrentPopup() != null && UiLoader.getCurrentPopup().findByName("txt") instanceof TextWidget
                && text.equals(((TextWidget) UiLoader.getCurrentPopup().findByName("txt")).getText()));
    }

    static ItemSlot slot(Player hero, String cate, String type) {
        // The same lookup as ItemJobsTest's, by category and type; null when the role holds none.
        return ItemJobsTest.slot(hero, cate, type);
    }

    private static void open(String workshop) throws InterruptedException {
        // Runs go with the workshop's name and waits until it is the current screen.
        InGame.run("go(" + workshop + ")");
        InGame.await("the workshop", () -> InGame.screen(workshop));
    }

    /** The place's action (which opens the bag to choose from), then the item's menu and "Cho vào". */
    private static void putInto(ItemSlot item, String... place) throws InterruptedException {
        // The first element is the place's action and the rest its arguments; copyOfRange gives a
        // String[] that the cast passes as separate varargs. The item's menu and pute then put the
        // item in.
        act(place[0], (Object[]) java.util.Arrays.copyOfRange(place, 1, place.length));
        act("menu", item);
        act("pute");
    }

    static void act(String command, Object... args) throws InterruptedException {
        ItemJobsTest.act(command, args);
    }

    /**
     * Puts a new item into the first free place of the role's first bag page and tells the client
     * (7,-1); its id.
     */
    private int give(Player hero, String cate, int num, Object... pairs) throws Exception {
        // ItemRoutes is loaded by name and called through reflection: items gives the role's bag
        // holder, item builds the item map from the pairs, and place wraps it with the count num.
        Class<?> routes = Class.forName("server.ItemRoutes");
        Map<String, Object> role = role(hero);
        Object items = method(routes, "items", Map.class).invoke(null, role);
        Object item = method(routes, "item", String.class, Object[].class).invoke(null, cate, pairs);
        Object place = method(routes, "place", Map.class, int.class).invoke(null, item, num);
        // The private bag field is an array of pages; page 0 is the one the client shows as
        // getEquip(0).
        Field bag = items.getClass().getDeclaredField("bag");
        bag.setAccessible(true);
        Object[] first = ((Object[][]) bag.get(items))[0];
        // Scans for the first null place; on a full page the scan runs past the end and throws
        // ArrayIndexOutOfBoundsException.
        int index = 0;
        while (first[index] != null)
            index++;
        first[index] = place;
        Field sessions = GameServer.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        // Each session whose role is this same map, compared by ==, gets an addition packet for
        // page 0 and the index, sent through its own send; a role with no session gets no message.
        for (Object session : (List<?>) sessions.get(game.server)) {
            Field owner = session.getClass().getDeclaredField("role");
            owner.setAccessible(true);
            if (owner.get(session) == role) {
                Object packet = method(routes, "addition", GameServer.class, session.getClass(), int.class, int.class, Map.class)
                        .invoke(null, game.server, session, 0, index, place);
                method(session.getClass(), "send", packet.getClass()).invoke(session, packet);
            }
        }
        // The id comes from the map built by item, so tests can find the item again with
        // findByCategoryId.
        return ((Number) ((Map<?, ?>) item).get("id")).intValue();
    }

    private static Method method(Class<?> type, String name, Class<?>... params) throws Exception {
        // getDeclaredMethod finds only methods declared on that class with exactly these parameter
        // types; setAccessible lets private ones be called.
        Method m = type.getDeclaredMethod(name, params);
        m.setAccessible(true);
        return m;
    }

    private Map<String, Object> role(Player hero) {
        // Asserts the role exists, so a wrong id fails here rather than at a later null.
        Map<String, Object> role = game.roles().get(hero.getId());
        assertNotNull(role);
        return role;
    }
}
