package com.ea.product;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ea.product.tlol.EaActivity;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import server.GameServer;
import unnamed.ActionWidget;
import unnamed.LayoutPanel;
import unnamed.Menu2;
import unnamed.Player;
import unnamed.RiskScene;
import unnamed.TextFieldWidget;
import unnamed.UiLoader;
import unnamed.Widget;

/**
 * For the tests of the game's jobs (in a Robolectric test): the stand-in server at the manifest's
 * port, and the start as a user plays it, from the launch to a new role on the main screen.
 */
public final class InGame {
	private static int users;
	public final GameServer server = new GameServer();

	/** Starts the stand-in server; stop it with {@link #stop()} after the test. */
	public InGame() throws Exception {
		server.start(GameServer.manifestPort(new File(GameServer.MANIFEST), 8601));
	}

	/** Ends the game as its exit does (closing its connection), then the server. */
	public void stop() {
		com.ea.android.eadroid.core.AppManager.getInstance().destroyApp();
		server.stop();
	}

	/** Launches the game, logs in a new user, creates the role in the first area and enters the game. */
	public Player enter(String role) throws Exception {
		Robolectric.buildActivity(EaActivity.class).setup();
		await("login screen", () -> screen("main"));
		Menu2 login = UiLoader.getCurrentScreen();
		((TextFieldWidget) login.findByName("name")).setLabel("user" + (++users) + System.nanoTime() % 100000);
		((TextFieldWidget) login.findByName("pswd")).setLabel("secret");
		run("login");
		await("area list", () -> screen("arlt") && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("lt")).firstSelectable() != null);
		((ActionWidget) ((LayoutPanel) UiLoader.getCurrentScreen().findByName("lt")).firstSelectable()).isFocused();
		await("role list", () -> screen("rllt") && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("names")).firstSelectable() != null);
		LayoutPanel names = (LayoutPanel) UiLoader.getCurrentScreen().findByName("names");
		((TextFieldWidget) UiLoader.getCurrentScreen().findByName("name")).setLabel(role);
		run("cjjs");
		await("the new role", () -> names.firstSelectable() != null && "hrole".equals(names.firstSelectable().name));
		Widget row = names.firstSelectable();
		((ActionWidget) row).isFocused();
		run("slrl");
		await("the main screen", () -> screen("risk") && RiskScene.instance.getBoard() != null
				&& RiskScene.instance.getBoard().containsEntity(Player.localPlayer.getCharacter()));
		return Player.localPlayer;
	}

	/** Whether the screen on top has that name. */
	public static boolean screen(String name) {
		return UiLoader.getCurrentScreen() != null && name.equals(UiLoader.getCurrentScreen().name);
	}

	/** Runs an action of the current screen, as its button does. */
	public static void run(String action) {
		UiLoader.handleAction(UiLoader.parseAction(action, UiLoader.getCurrentScreen()));
	}

	/** Lets the main looper and the program's threads run until the condition holds (30 s at most). */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int t = 0; t < 30000; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Lets the program run for about ms milliseconds. */
	public static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
