/*
 * Drives whole game screens through the InGame rule, which enters a named role and runs UI
 * actions. The tests cover rankings, the activity calendar, sign-in and rewards, another player's
 * profile, titles and effects, and spending level-up points. They find list rows by a field of the
 * ValueNode each row carries under datapd, run actions on those rows through UiLoader as the UI
 * would, and poll with InGame.await until the answer shows on screen. The roles the game holds are
 * reached through game.roles(), which tests edit under its lock before the screens ask for them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ea.product.InGame;
import com.ea.product.MainMIDlet;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;


/**
 * The jobs of rankings (16/44), the activity calendar, sign-in and rewards (16/20, 2/-16, 16/46,
 * 16/47), other players (2/28 profile, 16/50 gifts) and the own character (2/5, 2/6 and the point
 * rules of GameController) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoleJobsTest {
	/**
	 * A fresh InGame per test, since JUnit builds a new instance of the class for each test
	 * method.
	 */
	@Rule
	public final InGame game = new InGame();

	/**
	 * Walks the list's selectable rows from the first one along nextSibling and returns the first
	 * whose datapd node holds value under field, or null when none matches. The screen and the
	 * list must both exist, as neither is checked for null.
	 */
	private static Widget row(String screen, String list, String field, String value) {
		Widget panel = MainMIDlet.getWidget(screen).findByName(list);
		for (Widget row = ((LayoutPanel) panel).firstSelectable(); row != null; row = row.nextSibling)
			if (value.equals(((ValueNode) row.getAttribute("datapd")).getString(field)))
				return row;
		return null;
	}

	private static String label(String screen, String name) {
		return ((ActionWidget) MainMIDlet.getWidget(screen).findByName(name)).getLabel();
	}

	/**
	 * Parses the action with the row as its context, so this.datapd in the action names that row's
	 * data, then runs it.
	 */
	private static void runOn(Widget row, String action) {
		UiLoader.handleAction(UiLoader.parseAction(action, row));
	}

	@Test
	public void rankingOrdersTheRolesTheServerHoldsAndAGiftShowsInTheProfile() throws Exception {
		Player me = game.enter("Ranker");
		Map<String, Object> other = new HashMap<String, Object>();
		other.put("id", 99);
		other.put("name", "Elder");
		other.put("job", "ty");
		other.put("grade", 30);
		// The map is written under its own lock, as every write to it in these tests is.
		synchronized (game.roles()) {
			game.roles().put(99, other);
		}
		InGame.run("go(pslt)");
		InGame.await("the grade ranking", () -> InGame.screen("pslt") && row("pslt", "list", "mid", me.getName()) != null);
		// With grade 30, the added role ranks ahead of the freshly entered one, so its left field
		// reads 1 and the player's reads 2.
		assertEquals("1", ((ValueNode) row("pslt", "list", "mid", "Elder").getAttribute("datapd")).getString("left"));
		assertEquals("2", ((ValueNode) row("pslt", "list", "mid", me.getName()).getAttribute("datapd")).getString("left"));
		// Nine flowers to the elder, then its profile.
		runOn(row("pslt", "list", "mid", "Elder"), "seltdata(this.datapd)");
		InGame.run("zs(xh,9)");
		InGame.run("iroleinfo");
		// The wait ends only once sxhs reads 9, not merely when the ckzp screen exists.
		InGame.await("the profile", () -> MainMIDlet.getWidget("ckzp") != null && "9".equals(label("ckzp", "sxhs")));
		assertEquals("Elder", label("ckzp", "cname"));
		assertEquals("9", label("ckzp", "smeili"));
		// The kind shown is the one tab chosen.
		Widget pslt = MainMIDlet.getWidget("pslt");
		assertTrue(((ActionWidget) pslt.findByName("grade")).isSelected());
		((FocusableItem) pslt.findByName("money")).fireAction();
		assertTrue(((ActionWidget) pslt.findByName("money")).isSelected());
		assertFalse(((ActionWidget) pslt.findByName("grade")).isSelected());
		// A tab chosen through the change action also clears the selection of the tab chosen
		// before it.
		InGame.run("change(pet,Bảng xếp hạng thú nuôi)");
		assertFalse(((ActionWidget) pslt.findByName("money")).isSelected());
	}

	@Test
	public void signInShowsTheDayAndARewardCodeTakesTheReward() throws Exception {
		game.enter("Signer");
		InGame.run("go(acti)");
		// The wait needs a loaded row, not just the acti screen being current.
		InGame.await("the week's activities", () -> InGame.screen("acti") && row("acti", "list", "left", "Tuần tra") != null);
		// A day's tab shows that day's activities, under the day's name.
		for (Widget tab = ((LayoutPanel) MainMIDlet.getWidget("acti").findByName("days")).firstSelectable(); tab != null; tab = tab.nextSibling)
			if ("T3".equals(((ActionWidget) tab).getLabel()))
				((FocusableItem) tab).fireAction();
		// After the tab fires, cyclb holds the chosen day and the list holds only that day's rows,
		// so the row checked next is absent.
		assertEquals("Thứ 3", label("acti", "cyclb"));
		assertNull(row("acti", "list", "left", "Săn boss"));
		runOn(row("acti", "list", "left", "Tuần tra"), "show(this.datapd)");
		InGame.await("the activity's detail", () -> MainMIDlet.getWidget("inff") != null);
		assertTrue(((TextReflow) MainMIDlet.getWidget("inff").findByName("desc")).getText().contains("Loại hoạt động:Hằng ngày"));
		// showsme opens the dljl screen, whose text and first day row are then checked for a role
		// signed in for the first time.
		InGame.run("showsme");
		InGame.await("the sign-in", () -> InGame.screen("dljl"));
		assertEquals("Đăng nhập thành công! Hiên là ngày thứ 1", ((TextReflow) MainMIDlet.getWidget("dljl").findByName("desc1")).getText());
		assertEquals("Đang tiến hành", ((ValueNode) row("dljl", "dlist", "left", "Ngày 1").getAttribute("datapd")).getString("right"));
		InGame.run("go(rewa)");
		InGame.await("the rewards", () -> InGame.screen("rewa") && row("rewa", "rewali", "id", "2") != null);
		runOn(row("rewa", "rewali", "id", "2"), "menu(this.datapd)");
		// The code is handed over as the label of a separate text field, which sendrewa receives
		// as this.
		TextFieldWidget code = new TextFieldWidget();
		code.setLabel("VIP2026");
		UiLoader.handleAction(UiLoader.parseAction("sendrewa(this)", code));
		// The wait ends when the reward row's right field changes to the taken text.
		InGame.await("the reward taken", () -> "Đã nhận".equals(((ValueNode) row("rewa", "rewali", "id", "2").getAttribute("datapd")).getString("right")));
	}

	@Test
	public void levelUpGivesPointsThatTheAutomaticRuleSpreadsAndTheServerKeeps() throws Exception {
		Player me = game.enter("Climber");
		synchronized (game.roles()) {
			// This is the same 100 that the mxexp label shows for grade 1, so the following uplv
			// can raise the grade.
			game.roles().get(me.getId()).put("exp", 100L);
		}
		InGame.run("go(rlif)");
		InGame.await("the character", () -> InGame.screen("rlif"));
		// The stats (2,-7) came with the entry: the grade and the experience it needs show at once.
		assertEquals("1", label("rlif", "grade"));
		assertEquals("100", label("rlif", "mxexp"));
		InGame.run("uplv");
		// The new grade brings five free points in qiane.
		InGame.await("the new grade", () -> me.getShort("grade") == 2 && me.getInt2("qiane") == 5);
		// A stat never goes below what the role has, and no point is spent that is not free.
		InGame.run("rlrdpw");
		assertEquals("0", label("rlif", "strth"));
		InGame.run("rladpw");
		// Adding one point takes qiane from 5 to 4.
		assertEquals("4", label("rlif", "qiane"));
		// rlautopt spreads the four that remain, leaving none free; rlconfpt then sends the
		// result.
		InGame.run("rlautopt");
		assertEquals("0", label("rlif", "qiane"));
		InGame.run("rlconfpt");
		// The job's rule for five points spread from the first stat on: see computeAutoPoints.
		int[] add = expected(me.getString2("job"));
		InGame.await("the points kept", () -> me.getInt2("qiane") == 0);
		assertArrayEquals(new int[] { add[1], add[0], add[3], add[2], add[4] }, new int[] { me.getInt2("strth"),
				me.getInt2("sprit"), me.getInt2("habit"), me.getInt2("endur"), me.getInt2("agil") });
	}

	@Test
	public void aTitleInUseGivesAnEffectThatCanBeLost() throws Exception {
		game.enter("Titled");
		InGame.run("go(rlif)");
		InGame.await("the character", () -> InGame.screen("rlif"));
		InGame.run("chagch");
		InGame.await("the titles", () -> InGame.screen("usch") && row("usch", "list", "name", "Tân thủ") != null);
		runOn(row("usch", "list", "name", "Tân thủ"), "usetitle(this.datapd)");
		// The title in use is marked by a suffix on the row's left field, and the wait ends when
		// that suffix appears.
		InGame.await("the title in use", () -> "Tân thủ(Đang sử dụng)".equals(((ValueNode) row("usch", "list", "name", "Tân thủ").getAttribute("datapd")).getString("left")));
		InGame.run("go(rlif)");
		InGame.await("the character", () -> InGame.screen("rlif"));
		InGame.run("lookxg");
		InGame.await("the effects", () -> InGame.screen("ckxg") && row("ckxg", "list", "name", "Danh hiệu Tân thủ") != null);
		runOn(row("ckxg", "list", "name", "Danh hiệu Tân thủ"), "loseeff(this.datapd)");
		// Losing the effect removes its row, so the wait ends when row returns null.
		InGame.await("the effect lost", () -> row("ckxg", "list", "name", "Danh hiệu Tân thủ") == null);
	}

	/** computeAutoPoints for five points by job, worked out by hand. */
	private static int[] expected(String job) {
		// Each array sums to five, and any job other than the three named gets the last one.
		if ("sn".equals(job))
			return new int[] { 2, 0, 2, 1, 0 };
		if ("ym".equals(job))
			return new int[] { 0, 2, 1, 1, 1 };
		if ("ty".equals(job))
			return new int[] { 2, 1, 1, 0, 1 };
		return new int[] { 2, 0, 1, 1, 1 };
	}

	@Test
	public void automaticPointsFollowTheJobsRotation() throws Exception {
		game.enter("Rotator");
		Player p = new Player();
		p.setString("job", "sn");
		p.setInt2("qiane", 5);
		// For sn with five points, the split equals expected("sn").
		assertArrayEquals(new int[] { 2, 0, 2, 1, 0 }, GameController.computeAutoPoints(p));
		p.setString("job", "wj");
		// A single point goes wholly to the first place, here for wj, which falls to the default
		// rule.
		p.setInt2("qiane", 1);
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0 }, GameController.computeAutoPoints(p));
		p.setInt2("qiane", 0);
		// With no free points there is nothing to spread, and the result is null rather than an
		// array of zeros.
		assertNull(GameController.computeAutoPoints(p));
	}
}
