package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The auction from the start: the role with 200 silver puts its sword up at 50 (buyout 100),
 * finds it under the weapons (bid 50, buyout 100), bids 60 (140 silver left), then buys it out:
 * the 60 come back, the 100 go to the seller (itself), the entry leaves the list and the sword is
 * back in the bag. A lot without a bid is taken back from the role's own list ("wdpm", 10/5).
 */
@RunWith(RobolectricTestRunner.class)
public class AuctionJobsTest {
    @Rule
    public final InGame game = new InGame();

    @Test
    public void theRolePutsItsSwordUpBidsAndBuysItOut() throws Exception {
        Player hero = game.enter("Hero");
        role(hero).put("slver", 200);
        putUpTheSwordAndFindIt(hero);
        assertEquals("Kiếm gỗx1", entry().getString2("left"));
        assertEquals(50, entry().getLong("right"));
        assertEquals(100, entry().getLong("right1"));

        DataRecord sword = entry();
        bid60(sword);
        InGame.await("the bid", () -> hero.getInt2("slver") == 140 && sword.getLong("mid") == 60);

        ItemJobsTest.act("menu", sword);
        ItemJobsTest.act("wyyk");
        InGame.await("the buyout", () -> hero.getInt2("slver") == 200 && entry() == null
                && ItemJobsTest.slot(hero, "pequp", "hand") != null);
        assertEquals(200, ((Number) role(hero).get("slver")).intValue());
    }

    /** Bids 60 on the lot: its menu, "wyjp", the sum typed. */
    private static void bid60(Object lot) throws InterruptedException {
        ItemJobsTest.act("menu", lot);
        ItemJobsTest.act("wyjp");
        ((TextFieldWidget) MainMIDlet.getWidget("inpt").findByName("txt")).setLabel("60");
        ItemJobsTest.act("onac");
    }

    @Test
    public void aBidAboveTheRolesSilverIsRefused() throws Exception {
        Player hero = game.enter("Hero");
        role(hero).put("slver", 55);
        putUpTheSwordAndFindIt(hero);
        bid60(entry());
        InGame.await("the refusal", () -> MainMIDlet.getWidget("alert") != null);
        assertEquals("Không đủ bạc", ((TextWidget) MainMIDlet.getWidget("alert").findByName("txt")).getText());
        assertEquals(55, ((Number) role(hero).get("slver")).intValue());
    }

    @Test
    public void theRoleTakesItsOwnLotBackIntoItsBag() throws Exception {
        Player hero = game.enter("Hero");
        putUp(hero);
        cancelTheOwnLot();
        InGame.await("the sword back", () -> ItemJobsTest.slot(hero, "pequp", "hand") != null
                && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pmls")).getFirstChild() == null);
    }

    @Test
    public void aLotWithABidCannotBeTakenBack() throws Exception {
        Player hero = game.enter("Hero");
        role(hero).put("slver", 200);
        putUpTheSwordAndFindIt(hero);
        bid60(entry());
        InGame.await("the bid", () -> hero.getInt2("slver") == 140);
        cancelTheOwnLot();
        InGame.await("the refusal", () -> MainMIDlet.getWidget("alert") != null);
        assertEquals("Đã có người trả giá, không thể hủy", ((TextWidget) MainMIDlet.getWidget("alert").findByName("txt")).getText());
        assertEquals(null, ItemJobsTest.slot(hero, "pequp", "hand"));
        assertEquals("Kiếm gỗx1", ((DataRecord) ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pmls")).getFirstChild()
                .getOwner()).getString2("left"));
    }

    /** Opens the role's own lots, taps the first and chooses "Hủy" (escpm) in its menu. */
    private static void cancelTheOwnLot() throws InterruptedException {
        InGame.run("go(wdpm)");
        InGame.await("the own lots", () -> InGame.screen("wdpm") && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pmls")).getFirstChild() != null);
        ((ActionWidget) ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pmls")).getFirstChild()).fireAction();
        InGame.idle(100);
        ItemJobsTest.act("escpm");
    }

    /** Puts the role's sword up at 50 (buyout 100, 12 hours) and browses the weapons. */
    private static void putUpTheSwordAndFindIt(Player hero) throws InterruptedException {
        putUp(hero);
        InGame.run("go(llpm)");
        ActionWidget weapons = (ActionWidget) UiLoader.getCurrentScreen().findByName("wuqi");
        weapons.fireAction();
        assertTrue(weapons.isSelected());
        InGame.await("the weapons", () -> entry() != null);
    }

    /** Puts the role's sword up at 50 (buyout 100, 12 hours). */
    private static void putUp(Player hero) throws InterruptedException {
        InGame.run("go(wypm)");
        InGame.await("the put-up screen", () -> InGame.screen("wypm"));
        ItemJobsTest.act("menu", ItemJobsTest.slot(hero, "pequp", "hand"));
        ItemJobsTest.act("putpm");
        ItemJobsTest.act("onac");
        ItemJobsTest.act("close");
        assertEquals("Kiếm gỗ,1", UiLoader.getCurrentScreen().getOwner().getString("iname"));
        ((TextFieldWidget) UiLoader.getCurrentScreen().findByName("qpjg")).setLabel("50");
        ((TextFieldWidget) UiLoader.getCurrentScreen().findByName("ykjg")).setLabel("100");
        ItemJobsTest.act("auct");
        InGame.await("the sword put up", () -> ItemJobsTest.slot(hero, "pequp", "hand") == null);
    }

    /** The first entry of the browse list. */
    private static DataRecord entry() {
        Widget row = ((LayoutPanel) UiLoader.getCurrentScreen().findByName("pmlist")).getFirstChild();
        return row != null && row.getOwner() instanceof DataRecord ? (DataRecord) row.getOwner() : null;
    }

    private Map<String, Object> role(Player hero) {
        return game.roles().get(hero.getId());
    }
}
