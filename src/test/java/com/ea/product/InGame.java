package com.ea.product;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ea.android.eadroid.core.DeviceLoader;
import com.ea.android.eadroid.plugin.vd.DefaultVirtualDevice;

import com.ea.product.tlol.EaActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import server.GameServer;
import unnamed.ActionWidget;
import unnamed.ActivityScreen;
import unnamed.LayoutPanel;
import unnamed.Menu2;
import unnamed.Piece;
import unnamed.Player;
import unnamed.RiskScene;
import unnamed.TextFieldWidget;
import unnamed.UiLoader;
import unnamed.Widget;

/**
 * For the tests of the game's jobs (in a Robolectric test, as its {@code @Rule}): the stand-in
 * server at the manifest's port, and the start as a user plays it, from the launch to a new role
 * on the main screen.
 */
public final class InGame extends ExternalResource {
	private static int users;
	public final GameServer server = new GameServer();
	/** The second player's connection and role id, once {@link #peer} is called. */
	public Socket peer;
	public int peerId;

	/** Starts the stand-in server before the test. */
	@Override
	protected void before() throws Exception {
		server.start(GameServer.manifestPort(new File(GameServer.MANIFEST), 8601));
	}

	/** Ends the game as its exit does (closing its connection), then the server. */
	@Override
	protected void after() {
		// The pages and popups outlive the app between tests: the next starts without them.
		for (int i = 0; i < 10 && UiLoader.isInitialized() && UiLoader.getCurrentPopup() != null; i++)
			UiLoader.getCurrentPopup().detach();
		// So do the way that find-way walks (its queue) and the board's ticks: the next role would
		// walk that way on, and a walk still going would reach its NPC and open its menu there.
		ActivityScreen.clearPending();
		if (Player.localPlayer != null)
			Player.localPlayer.getCharacter().resetMovement();
		com.ea.android.eadroid.core.AppManager.getInstance().destroyApp();
		try {
			if (peer != null)
				peer.close();
		} catch (IOException e) {
			// gone already
		}
		server.stop();
	}

	/** The roles the stand-in server holds, by id (its own package's view of them). */
	@SuppressWarnings("unchecked")
	public Map<Integer, Map<String, Object>> roles() {
		try {
			Method roles = GameServer.class.getDeclaredMethod("roles");
			roles.setAccessible(true);
			return (Map<Integer, Map<String, Object>>) roles.invoke(server);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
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
		((ActionWidget) ((LayoutPanel) UiLoader.getCurrentScreen().findByName("lt")).firstSelectable()).fireAction();
		await("role list", () -> screen("rllt") && ((LayoutPanel) UiLoader.getCurrentScreen().findByName("names")).firstSelectable() != null);
		LayoutPanel names = (LayoutPanel) UiLoader.getCurrentScreen().findByName("names");
		// The empty place's card (chang) sets the new role's job and looks first; "cjjs" sends them.
		await("the new role's card", () -> ((Player) names.firstSelectable().getOwner()).getString2("job").length() > 0);
		((TextFieldWidget) UiLoader.getCurrentScreen().findByName("name")).setLabel(role);
		run("cjjs");
		// The list is read once a check: it is filled again while the role is created.
		await("the new role", () -> {
			Widget first = names.firstSelectable();
			return first != null && "hrole".equals(first.name);
		});
		Widget row = names.firstSelectable();
		((ActionWidget) row).fireAction();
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

	/** A touch on the device screen at x, y, placed as the virtual device shows that screen. */
	public static void tap(int x, int y) throws InterruptedException {
		View screen = DeviceLoader.device.getScreen().getView();
		float vx = DefaultVirtualDevice.offsetX + x * DefaultVirtualDevice.scaleX;
		float vy = DefaultVirtualDevice.offsetY + y * DefaultVirtualDevice.scaleY;
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, vx, vy, 0));
		idle(50);
		screen.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, vx, vy, 0));
	}

	/** Walks the role the way (3,4) to (4,4), on the NPCs' row two cells above its start, unless it is on that row. */
	public static void toTheNpcsRow() throws InterruptedException {
		Piece role = Player.localPlayer.getCharacter();
		if (role.tileY == 4)
			return;
		ActivityScreen.sendTradeOffer(RiskScene.instance.getMapId(), Integer.valueOf(4), Integer.valueOf(4));
		await("the role on the NPCs' row", () -> role.tileX == 4 && role.tileY == 4 && Player.localPlayer.isIdle());
	}

	/** Whether a pixel of the frame buffer shows that colour, each channel within 8 (images are stored compressed). */
	public static boolean isColour(int pixel, int rgb) {
		for (int shift = 0; shift <= 16; shift += 8)
			if (Math.abs((pixel >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 8)
				return false;
		return true;
	}

	/** Lets the program run for about ms milliseconds. */
	public static void idle(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 20) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	/**
	 * A second player over a raw connection: logs in, creates the role in the first area and
	 * enters the game; what the server sends it afterwards is read and dropped.
	 */
	public DataOutputStream peer(String name) throws Exception {
		RawPlayer raw = new RawPlayer(GameServer.manifestPort(new File(GameServer.MANIFEST), 8601));
		peer = raw.socket;
		peer.setSoTimeout(10000);
		peerId = raw.enter(name);
		peer.setSoTimeout(0);
		InputStream in = peer.getInputStream();
		Thread drain = new Thread(() -> {
			try {
				while (in.read() >= 0) {
				}
			} catch (IOException e) {
				// closed
			}
		});
		drain.setDaemon(true);
		drain.start();
		return raw.out;
	}

	/** A packet of the client's wire format. */
	public static void send(DataOutputStream out, int group, int sub, byte[] body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream packet = new DataOutputStream(bytes);
		packet.writeByte(0);
		packet.writeByte(group);
		packet.writeByte(sub);
		packet.writeByte(0);
		packet.writeInt(0);
		packet.writeInt(0);
		packet.writeShort(0);
		packet.writeShort(0);
		packet.writeInt(body.length);
		packet.write(body);
		out.writeInt(GameServer.MARKER);
		out.writeInt(bytes.size());
		bytes.writeTo(out);
		out.flush();
	}

	public static byte[] intBody(int... values) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int v : values)
			out.writeInt(v);
		return bytes.toByteArray();
	}
}
