package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ea.android.eadroid.plugin.device.MIDPDevice;
import com.ea.product.InGame;
import com.ea.product.MainMIDlet;
import com.ea.product.RawPlayer;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.GameServer;


/**
 * The map jobs against the stand-in server: the teleport points and a map change (2/8-2/9, 3/5
 * fly, 3/-8, 3/-1, the 3/8 board kept for the next entry), moving (keys, 3/0 the server keeps,
 * another role's moves by 3/3) and find-way (3/4, on the map and through a portal).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {
	@Rule
	public final InGame game = new InGame();

	/** The row of the list whose field has that value. */
	private static Widget row(String list, String field, String value) {
		Widget panel = MainMIDlet.getWidget("flyg").findByName(list);
		for (Widget row = ((LayoutPanel) panel).firstSelectable(); row != null; row = row.nextSibling)
			if (value.equals(((ValueNode) row.getAttribute("datapd")).getString(field)))
				return row;
		throw new AssertionError("no row " + field + "=" + value + " in " + list);
	}

	private static boolean hasRow(String list, String field, String value) {
		try {
			return MainMIDlet.getWidget("flyg") != null && row(list, field, value) != null;
		} catch (AssertionError e) {
			return false;
		}
	}

	private static void runOn(Widget row, String action) {
		UiLoader.handleAction(UiLoader.parseAction(action, row));
	}

	/** Waits up to 20 s: the place reports go every 4 to 8 s. */
	private static void awaitLong(String what, BooleanSupplier condition) throws Exception {
		try {
			InGame.await(what, condition);
		} catch (AssertionError e) {
			InGame.await(what, condition);
		}
	}

	private static boolean onMap(String name) {
		return InGame.screen("risk") && RiskScene.instance != null && name.equals(RiskScene.instance.getMapName())
				&& RiskScene.instance.getBoard() != null && RiskScene.overlayScene == null;
	}

	@Test
	public void aPointKeptInTownAndAFlightToAMapOnlyTheServerHolds() throws Exception {
		Player role = game.enter("Flyer");
		InGame.run("go(flyg)");
		InGame.await("the teleport points", () -> hasRow("flro", "rid", "3") && hasRow("flct", "name", "Hoang"));
		// Point 1 keeps the role's cell in town.
		int x = role.getCharacter().tileX, y = role.getCharacter().tileY;
		runOn(row("flro", "rid", "0"), "rmen(this.datapd)");
		InGame.run("fset");
		InGame.await("point 1 kept", () -> hasRow("flro", "name", "Mai"));
		// Fly to the field: its board is not in the client's files, so it comes from the server (3/8).
		runOn(row("flct", "name", "Hoang"), "cmen(this.datapd)");
		InGame.await("the field", () -> onMap("Hoang"));
		assertEquals(12, RiskScene.instance.getBoard().columns);
		assertEquals(2, role.getCharacter().tileX);
		// The board and its version are kept, so the next entry reads it without the server.
		assertEquals(1, ActivityScreen.instance.getBoardProperty("Hoang"));
		assertNotNull(ResourceCache.instance.getClientResource("Hoang.bord", false));
		// Back to point 1.
		InGame.run("go(flyg)");
		InGame.await("the teleport points", () -> hasRow("flro", "name", "Mai"));
		runOn(row("flro", "name", "Mai"), "rmen(this.datapd)");
		InGame.run("ftxt");
		InGame.await("back in town", () -> onMap("Mai"));
		assertEquals(x, role.getCharacter().tileX);
		assertEquals(y, role.getCharacter().tileY);
		// Forgetting the point (2,10): its row is free again.
		runOn(row("flro", "name", "Mai"), "rmen(this.datapd)");
		InGame.run("fdel");
		InGame.await("point 1 forgotten", () -> !hasRow("flro", "name", "Mai") && hasRow("flro", "rid", "0"));
	}

	@Test
	public void theRightKeyWalksTheRoleAndTheServerKeepsItsCell() throws Exception {
		Player role = game.enter("Walker");
		InGame.run("playright");
		InGame.idle(300);
		InGame.run("playlose");
		InGame.await("the role stops", () -> role.getCharacter().isFinished());
		int x = role.getCharacter().tileX;
		assertEquals(GameServer.START_Y, role.getCharacter().tileY);
		assertTrue("moved right: " + x, x > GameServer.START_X);
		// The place report (3/0) reaches the server: a new entry puts the role there.
		awaitLong("the server keeps the cell", () -> Integer.valueOf(x).equals(serverCell(role)));
	}

	/** The role's column as the server keeps it for the role's next entry. */
	private Integer serverCell(Player role) {
		return (Integer) game.server.roleCell(role.getId())[1];
	}

	/** A place report (3,0) of the second player on the start map: one step, the cell. */
	private static void moveTo(RawPlayer other, int x, int y) throws Exception {
		other.send(3, 0, 1, (byte) 1, (byte) x, (byte) y, (byte) x, (byte) y);
	}

	/** The other role's unit on the local map, or null. */
	private static Piece unit(String name) {
		Vector pieces = RiskScene.instance.getBoard().getEntities();
		for (int i = 0; i < pieces.size(); i++) {
			Object script = ((Piece) pieces.elementAt(i)).getScript();
			if (script instanceof Player && script != Player.localPlayer && name.equals(((Player) script).getName()))
				return (Piece) pieces.elementAt(i);
		}
		return null;
	}

	/** A tapped walk is painted with no further input: the HUD, hidden while the role walks, shows again where it stands. */
	@Test
	public void aTappedWalkIsPaintedUntilTheRoleStandsWithItsHud() throws Exception {
		Player role = game.enter("Walker");
		InGame.idle(2000);
		InGame.tap(200, 276); // the ground at (7,6)
		InGame.await("the role stands at (7,6)", () -> role.getCharacter().tileX == 7 && role.getCharacter().isFinished());
		InGame.idle(500);
		Widget hp = ActivityScreen.instance.buttonU;
		// The HP bar (ui_hp_1.cpng, #d03030) in the frame buffer.
		int pixel = MIDPDevice.screenBitmap.getPixel(hp.getAbsoluteX() + 2, hp.getAbsoluteY() + 2);
		assertTrue(Integer.toHexString(pixel), InGame.isColour(pixel, 0xD03030));
	}

	@Test
	public void anotherRolesMovesShowOnTheMap() throws Exception {
		game.enter("Watcher");
		RawPlayer other = new RawPlayer(game.server.getPort());
		try {
			other.enter("Other");
			moveTo(other, 3, 2);
			awaitLong("the other role", () -> unit("Other") != null && unit("Other").tileX == 3 && unit("Other").tileY == 2);
			moveTo(other, 7, 2);
			awaitLong("the other role walks", () -> unit("Other").tileX == 7 && unit("Other").tileY == 2);
		} finally {
			other.close();
		}
	}

	@Test
	public void theWorldMapListsAPlacesNpcsAndFindsTheWayToOne() throws Exception {
		game.enter("Traveller");
		InGame.run("go(wmap)");
		InGame.await("the world map", () -> InGame.screen("wmap"));
		// A tap on the role's own map, the town Mai (cell 2,3 of the world board, 10x8 cells of 16 px, shown
		// centred in "rik"): its text (3,6), then its NPCs (3,7), the elder first.
		Widget rik = UiLoader.getCurrentScreen().findByName("rik");
		InGame.tap(rik.getAbsoluteX() + (rik.getWidth() - 160) / 2 + 40, rik.getAbsoluteY() + (rik.getHeight() - 128) / 2 + 56);
		InGame.await("the place's text", () -> UiLoader.getCurrentPopup() != null && "alert".equals(UiLoader.getCurrentPopup().name));
		InGame.run("findw");
		InGame.await("its NPCs", () -> UiLoader.getCurrentPopup() != null && "ptst".equals(UiLoader.getCurrentPopup().name));
		ActionWidget elder = (ActionWidget) ((LayoutPanel) UiLoader.getCurrentPopup().findByName("ptlt")).firstSelectable();
		// A tap on a row closes the popup and runs the row's action.
		InGame.run("close");
		elder.fireAction();
		// The way (3,4) to the elder's cell (6,4) on the role's map: the role walks it ("fnwy").
		InGame.await("the way", () -> UiLoader.getCurrentPopup() != null && "fnwy".equals(UiLoader.getCurrentPopup().name));
		int[] target = (int[]) ActivityScreen.queue.lastElement();
		assertEquals(6, target[0]);
		assertEquals(4, target[1]);
	}

	@Test
	public void aTapOnTheBigMapsImageWalksTheRoleThere() throws Exception {
		Player role = game.enter("Walker");
		InGame.run("minico");
		AbstractResource image = ResourceCache.instance.getResource("Mai_mn.cpng");
		InGame.await("the big map's image", () -> !image.isNew());
		// The town's image (40x32, a quarter of its board) is centred in the 300x300 "mrisk":
		// cell (1,1) lies 4 to 8 px from its corner.
		InGame.tap((300 - 40) / 2 + 6, (300 - 32) / 2 + 6);
		InGame.await("the role at (1,1)", () -> role.getCharacter().tileX == 1 && role.getCharacter().tileY == 1);
		// Closed again, as its button does: the map's page outlives the app, so the next test
		// would tap on the big map.
		InGame.run("minico");
	}

	@Test
	public void findWayWalksTheRoleToTheCellOfTheWay() throws Exception {
		Player role = game.enter("Finder");
		ActivityScreen.sendTradeOffer(RiskScene.instance.getMapId(), new Integer(7), new Integer(2));
		InGame.await("the way is walked", () -> role.getCharacter().tileX == 7 && role.getCharacter().tileY == 2);
		// A cell of the field: the way leads through the town's portal (in the field, with its
		// monsters, a walk may end in a battle).
		ActivityScreen.sendTradeOffer(2, new Integer(5), new Integer(7));
		awaitLong("through the portal", () -> onMap("Hoang"));
	}
}
