/*
 * Drives the product's activity under Robolectric against a local GameServer, one test per step of
 * the start: launch, the login layout, a refused login, the area list, the role list, creating and
 * deleting roles, and entering the main screen. The steps build on each other through the helpers
 * at the end: loginScreen feeds areaList, which feeds roleList, whose panel createRole fills.
 * Every test gets a fresh server and user name from startServer, and stopServer destroys the app
 * before it stops the server. All waiting goes through await, which advances the main looper in 20
 * ms slices and sleeps between them so the program's own threads can progress.
 */
package com.ea.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.android.eadroid.core.AppManager;
import com.ea.product.tlol.EaActivity;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.GameServer;
import unnamed.ActionWidget;
import unnamed.LayoutPanel;
import unnamed.Menu2;
import unnamed.Player;
import unnamed.RiskScene;
import unnamed.SceneNames;
import unnamed.ScreenManager;
import unnamed.TextFieldWidget;
import unnamed.UiLoader;
import unnamed.Widget;

/**
 * The product's activity starts the MIDlet named in the manifest, and the MIDlet's own start
 * brings the UI up and shows the first scenes up to the login screen; from there each test goes
 * one step further along the start against the stand-in server, as a user would: log in (or be
 * refused), choose an area, create a role, enter the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMIDletTest {

	/**
	 * Static, so it keeps growing across the tests of this JVM; with the nanoTime suffix it keeps
	 * a user name from repeating between tests.
	 */
	private static int users;
	private GameServer server;
	private int port;
	private String user;

	@Before
	public void startServer() throws Exception {
		server = new GameServer();
		// start returns the port in use, which the wrong-password test needs to open its RawPlayer
		// connection.
		port = server.start(GameServer.manifestPort(new File(GameServer.MANIFEST), 8601));
		// Example: the third test, with nanoTime ending in 123456789, gets "user3" + 56789, that
		// is "user356789".
		user = "user" + (++users) + System.nanoTime() % 100000;
	}

	@After
	public void stopServer() {
		// The app is destroyed first, while the server is still up, and only then is the server
		// stopped.
		AppManager.getInstance().destroyApp();
		server.stop();
	}

	@Test
	public void launchStartsTheGameOnItsFirstScene() {
		Robolectric.buildActivity(EaActivity.class).setup();
		// idle() runs only the main-looper tasks already due, without advancing the clock; the
		// first scene needs no more, unlike the later steps, which use await.
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(MainMIDlet.getInstance());
		// The MIDlet singleton must be the very object AppManager holds as the running app's
		// model, and the UiLoader canvas must be what ScreenManager shows.
		assertSame(MainMIDlet.getInstance(), AppManager.getInstance().getApp().model);
		assertSame(UiLoader.getCanvas(), ScreenManager.getCurrent());
		Menu2 scene = UiLoader.getCurrentScreen();
		assertNotNull(scene);
		// The first scene shown is the first entry of SceneNames.sceneNames.
		assertEquals(SceneNames.sceneNames[0], scene.name);
	}

	@Test
	public void theLoginScreenLaysOutItsFieldsAndButton() throws Exception {
		Menu2 login = loginScreen();
		// Layout comes after the screen appears; a positive width on the password field is taken
		// as the sign that it has run.
		await("layout", () -> login.findByName("pswd").getWidth() > 0);
		for (String name : new String[] { "name", "pswd" }) {
			Widget field = login.findByName(name);
			assertTrue(name, field instanceof TextFieldWidget);
			// Each field needs a size and must sit below the screen's top edge.
			assertTrue(name, field.getWidth() > 0 && field.getHeight() > 0 && field.getY() > 0);
		}
		Widget button = null;
		// Walks the screen's direct children by nextSibling; the last ActionWidget that is not a
		// text field wins, so with a single one it is the login button.
		for (Widget w = login.getFirstChild(); w != null; w = w.nextSibling)
			if (w instanceof ActionWidget && !(w instanceof TextFieldWidget))
				button = w;
		assertNotNull(button);
		assertTrue(button.getWidth() > 0 && button.getHeight() > 0);
		assertEquals("Đăng nhập", ((ActionWidget) button).getLabel());
	}

	@Test
	public void aWrongPasswordIsRefusedWithTheServersText() throws Exception {
		// The name is taken: another player registered it with another password.
		RawPlayer other = new RawPlayer(port);
		// Group 1, sub 1 with name and password registers the name with "right"; awaiting the (1,
		// 1) reply ensures the server holds it before the UI logs in.
		other.send(1, 1, user, "right");
		other.await(1, 1);
		other.close();
		Menu2 login = loginScreen();
		((TextFieldWidget) login.findByName("name")).setLabel(user);
		((TextFieldWidget) login.findByName("pswd")).setLabel("secret");
		run("login");
		// The refusal arrives as the "info" popup, whose "txt" widget carries the server's text.
		await("the refusal", () -> UiLoader.getCurrentPopup() != null && "info".equals(UiLoader.getCurrentPopup().name));
		assertEquals("Sai mật khẩu", ((unnamed.TextWidget) UiLoader.getCurrentPopup().findByName("txt")).getText());
		// The text shows for 3 s over the login screen.
		await("the login screen again", () -> UiLoader.getCurrentPopup() == null);
		// await allows about 10 s, more than the popup's 3 s; once it goes, "main" must still be
		// the current screen.
		assertEquals("main", UiLoader.getCurrentScreen().name);
	}

	@Test
	public void loggingInShowsTheAreaList() throws Exception {
		LayoutPanel areas = (LayoutPanel) areaList().findByName("lt");
		// The row is checked for width first, so its text is read only after layout.
		await("layout", () -> areas.firstSelectable().getWidth() > 0);
		// The stand-in server has two areas; the first row shows the first one's name.
		assertEquals("Khu 1", ((unnamed.TextWidget) areas.firstSelectable().findByName("left")).getText());
	}

	@Test
	public void choosingAnAreaShowsTheRoleList() throws Exception {
		// roleList returns the "names" panel once it has a first selectable row; the rows after it
		// are followed by nextSibling.
		LayoutPanel names = roleList();
		// A new account has only empty places, each one a create row.
		for (Widget row = names.firstSelectable(); row != null; row = row.nextSibling)
			assertEquals("nrole", row.name);
	}

	@Test
	public void aCreatedRoleShowsInTheRoleList() throws Exception {
		// createRole itself asserts the new row's label, so this test needs no further check.
		createRole(roleList(), "Hero");
	}

	@Test
	public void aDeletedSecondRoleLeavesOnlyTheFirst() throws Exception {
		LayoutPanel names = roleList();
		createRole(names, "Hero");
		((TextFieldWidget) UiLoader.getCurrentScreen().findByName("name")).setLabel("Second");
		// With "Hero" already listed, "cjjs" creates a second role from the name now typed.
		run("cjjs");
		// The new role must appear as the second row, the first staying "Hero".
		await("the second role", () -> names.firstSelectable().nextSibling != null && "hrole".equals(names.firstSelectable().nextSibling.name));
		((ActionWidget) names.firstSelectable().nextSibling).fireAction();
		// The second row is chosen by fireAction before "dlrl", so the deletion applies to it.
		run("dlrl");
		// Done once the row after the first is no longer a role row; the first row must still
		// carry "Hero".
		await("only the first role", () -> !"hrole".equals(names.firstSelectable().nextSibling.name));
		assertEquals("Hero", ((ActionWidget) names.firstSelectable()).getLabel());
	}

	@Test
	public void enteringTheGameShowsTheMainScreen() throws Exception {
		Widget hero = createRole(roleList(), "Hero");
		((ActionWidget) hero).fireAction();
		// "slrl" enters the game with the role chosen by the fireAction just before.
		run("slrl");
		await("risk", () -> UiLoader.getCurrentScreen() != null && "risk".equals(UiLoader.getCurrentScreen().name));
		// The map's board is loaded and the role's piece stands on it.
		await("the board", () -> RiskScene.instance.getBoard() != null
				&& RiskScene.instance.getBoard().containsEntity(Player.localPlayer.getCharacter()));
	}

	// ------------------------------------------------------------------ the steps

	private Menu2 loginScreen() throws Exception {
		// Each call builds a new activity, which starts the game from its launch.
		Robolectric.buildActivity(EaActivity.class).setup();
		await("login screen", () -> UiLoader.getCurrentScreen() != null && "main".equals(UiLoader.getCurrentScreen().name));
		return UiLoader.getCurrentScreen();
	}

	private Menu2 areaList() throws Exception {
		Menu2 login = loginScreen();
		((TextFieldWidget) login.findByName("name")).setLabel(user);
		((TextFieldWidget) login.findByName("pswd")).setLabel("secret");
		run("login");
		// The area list "arlt" counts as ready only once its "lt" panel has a selectable row,
		// since the rows arrive after the screen.
		await("area list", () -> UiLoader.getCurrentScreen() != null && "arlt".equals(UiLoader.getCurrentScreen().name)
				&& ((LayoutPanel) UiLoader.getCurrentScreen().findByName("lt")).firstSelectable() != null);
		return UiLoader.getCurrentScreen();
	}

	private LayoutPanel roleList() throws Exception {
		LayoutPanel areas = (LayoutPanel) areaList().findByName("lt");
		((ActionWidget) areas.firstSelectable()).fireAction();
		await("role list", () -> UiLoader.getCurrentScreen() != null && "rllt".equals(UiLoader.getCurrentScreen().name)
				&& ((LayoutPanel) UiLoader.getCurrentScreen().findByName("names")).firstSelectable() != null);
		return (LayoutPanel) UiLoader.getCurrentScreen().findByName("names");
	}

	private Widget createRole(LayoutPanel names, String name) throws Exception {
		((TextFieldWidget) UiLoader.getCurrentScreen().findByName("name")).setLabel(name);
		run("cjjs");
		// The first row turns from a create row ("nrole") into a role row ("hrole") once the
		// server's new list has come back.
		await("the new role in the list", () -> names.firstSelectable() != null && "hrole".equals(names.firstSelectable().name));
		Widget row = names.firstSelectable();
		// A role row's label is the role's name.
		assertEquals(name, ((ActionWidget) row).getLabel());
		return row;
	}

	/** Runs an action of the current screen, as its button does. */
	private static void run(String action) {
		// parseAction resolves the name against the current screen, so this works only while the
		// intended screen is on top.
		UiLoader.handleAction(UiLoader.parseAction(action, UiLoader.getCurrentScreen()));
	}

	/** Lets the main looper and the program's threads run until the condition holds. */
	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// 500 slices of 20 ms limit the wait to about 10 s of looper time plus as much real sleep;
		// the condition is checked after each idle, so even one already true costs a 20 ms slice.
		for (int t = 0; t < 10000; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}
}
