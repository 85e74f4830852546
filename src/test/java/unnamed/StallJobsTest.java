package unnamed;

import static org.junit.Assert.assertEquals;

import static com.ea.product.InGame.send;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * The stall job from the start: the field map's record has the stall bit (mpty 8), so after a
 * flight there "stal" opens the role's own stall with its name and 25 empty goods places. A second
 * role (a raw connection) sets up a stall with 3 of its 5 potions at 10 silver each; the client's
 * role buys 2 of them (16/38, as the stall's "buy" sends it) with its silver checked.
 */
@RunWith(RobolectricTestRunner.class)
public class StallJobsTest {
    private InGame game;
    private int otherId;

    @Before
    public void start() throws Exception {
        game = new InGame();
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void onTheFieldMapTheStallOpensWithTwentyFiveEmptyPlaces() throws Exception {
        game.enter("Hero");
        InGame.run("go(flyg)");
        InGame.await("the maps", () -> field() != null);
        UiLoader.handleAction(UiLoader.parseAction("cmen(this.datapd)", field()));
        InGame.await("the field", () -> InGame.screen("risk") && RiskScene.instance != null
                && "field".equals(RiskScene.instance.getMapName()) && RiskScene.overlayScene == null);

        InGame.run("go(stal)");
        InGame.await("the stall", () -> MainMIDlet.getWidget("stal") != null);
        Widget stal = MainMIDlet.getWidget("stal");
        assertEquals("Herosạp hàng", ((ActionWidget) stal.findByName("twna")).getLabel());
        int places = 0;
        for (Widget row = ((LayoutPanel) stal.findByName("wplist")).firstSelectable(); row != null; row = row.nextSibling)
            if (((ItemSlot) row.getOwner()).isEmpty())
                places++;
        assertEquals(25, places);
    }

    @Test
    public void boughtGoodsMoveFromTheStallToTheBuyerForTheirPrice() throws Exception {
        Player hero = game.enter("Hero");
        setUpBobsStall();
        role(hero.getId()).put("slver", 50);
        buy(2);
        InGame.await("the potions bought", () -> hero.getInt2("slver") == 30 && countOf(hero, "drug") == 7);
        assertEquals(20, ((Number) role(otherId).get("slver")).intValue());
        assertEquals(3, ((Number) bobsPotion().get("num")).intValue());
    }

    @Test
    public void theStallRefusesGoodsThatCostMoreThanTheBuyersSilver() throws Exception {
        Player hero = game.enter("Hero");
        setUpBobsStall();
        role(hero.getId()).put("slver", 19);
        buy(2);
        InGame.await("the refusal", () -> MainMIDlet.getWidget("alert") != null);
        assertEquals("Không đủ bạc", ((TextWidget) MainMIDlet.getWidget("alert").findByName("txt")).getText());
        assertEquals(19, ((Number) role(hero.getId()).get("slver")).intValue());
        assertEquals(5, countOf(hero, "drug"));
        assertEquals(5, ((Number) bobsPotion().get("num")).intValue());
    }

    /** Bob's stall "Bob" sells 3 of the 5 potions of his bag's place 0/2 at 10 silver each. */
    private void setUpBobsStall() throws Exception {
        DataOutputStream bob = other("Bob");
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
        body.writeInt(((Number) item.get("id")).intValue());
        body.writeShort(3);
        body.writeInt(10);
        send(bob, 16, 36, bytes.toByteArray());
        InGame.await("Bob's stall", () -> {
            try {
                return role(otherId).get("stall") != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The buy request of the stall's "buy": owner, the stall's time, goods index 0, the count. */
    private void buy(int count) {
        ActivityScreen.sender.newMessage((byte) 16, (byte) 38).writeInt(otherId).writeLong(0).writeByte(0)
                .writeShort(count).enqueue();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> bobsPotion() throws Exception {
        Object items = role(otherId).get("items");
        Field bag = items.getClass().getDeclaredField("bag");
        bag.setAccessible(true);
        return ((Map<String, Object>[][]) bag.get(items))[0][2];
    }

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
    private Map<String, Object> role(int id) throws Exception {
        Method roles = GameServer.class.getDeclaredMethod("roles");
        roles.setAccessible(true);
        return ((Map<Integer, Map<String, Object>>) roles.invoke(game.server)).get(id);
    }

    private DataOutputStream other(String name) throws Exception {
        DataOutputStream out = game.peer(name);
        otherId = game.peerId;
        return out;
    }

    private static Widget field() {
        Widget flyg = MainMIDlet.getWidget("flyg");
        if (flyg == null)
            return null;
        for (Widget row = ((LayoutPanel) flyg.findByName("flct")).firstSelectable(); row != null; row = row.nextSibling)
            if (row.getAttribute("datapd") != null && "field".equals(((ValueNode) row.getAttribute("datapd")).getString("name")))
                return row;
        return null;
    }
}
