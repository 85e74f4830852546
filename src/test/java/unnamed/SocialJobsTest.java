/*
 * Drives chat, mail, friends and blacklist flows end to end. The InGame rule runs the server and
 * the client, each test enters as Ann through the client's screens, and a Peer on a raw connection
 * plays Bob. Client steps go through InGame.run command strings and widget labels. Results are
 * read from three places: the client's chat log, screens and popups; the server's role maps from
 * game.roles(); and the lines Peer's reader thread collects. Effects that cross the connection are
 * polled with InGame.await, while some client messages are asserted right after the command.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.product.InGame;
import com.ea.product.RawPlayer;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * Chat, mail, friends and the blacklist (jobs 11-13) from the start, with a second role ("Bob")
 * in the game on a plain socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
	@Rule
	public final InGame game = new InGame();
	/**
	 * Recreated for each test by start and closed by stop.
	 */
	private Peer bob;

	@Before
	public void start() throws Exception {
		game.enter("Ann");
		// Bob connects only after Ann has entered, so both roles are in the game before any test
		// step runs.
		bob = new Peer(game.server, "Bob");
	}

	@After
	public void stop() throws IOException {
		bob.close();
	}

	@Test
	public void chatGoesToTheChannelAndToTheNamedRole() throws Exception {
		InGame.run("go(clog)");
		InGame.await("the chat log", () -> InGame.screen("clog"));
		Widget clog = UiLoader.getCurrentScreen();
		((TextFieldWidget) clog.findByName("worldde")).setLabel("Xin chao");
		InGame.run("send(#worldde)");
		// Ann's own copy comes back in the form lines() builds ("Ann:Xin chao"). Bob's copy
		// carries the channel tag in front, as Peer.read formats it.
		InGame.await("the world line back", () -> lines("world").contains("Ann:Xin chao"));
		InGame.await("the world line at Bob", () -> bob.lines().contains("world Ann:Xin chao"));

		// a second line at once is refused
		((TextFieldWidget) clog.findByName("worldde")).setLabel("Lan nua");
		// This send comes straight after the first one, so the client refuses it with the info
		// popup checked below.
		InGame.run("send(#worldde)");
		assertEquals("Bạn nói nhanh quá, nghỉ chút đi!", info());

		// private chat: no target, then to Bob; Bob answers
		ChatPanel.instance.lastSendTime = 0;
		// lastSendTime was zeroed just above so these sends are not refused as too fast. setc
		// switches to the private channel, whose send needs a recipient in the "cont" field.
		InGame.run("setc(prvte)");
		InGame.run("send(#worldde)");
		assertEquals("Hãy nhập tên người nhận", info());
		((TextFieldWidget) clog.findByName("cont")).setLabel("Bob");
		// The text field still holds "Lan nua" from the refused send, so that is the text Bob
		// receives.
		InGame.run("send(#worldde)");
		InGame.await("the private line at Bob", () -> bob.lines().contains("prvte Ann:Lan nua"));
		InGame.await("the sent private line", () -> lines("prvte").contains("Bob:Lan nua"));
		// Goes out as group 15, sub 1, with channel tag, target and text.
		bob.chat("prvte", "Ann", "Chao Ann");
		InGame.await("Bob's private line", () -> lines("prvte").contains("Bob:Chao Ann"));
	}

	@Test
	public void mailIsSentReadAndPaidFor() throws Exception {
		// The test writes to and reads these server-side maps directly: setting slver changes
		// Ann's silver on the server, and the mails lists fill as the server delivers.
		Map<String, Object> ann = role("Ann"), bobRole = role("Bob");
		ann.put("slver", 200);
		InGame.run("go(msed)");
		InGame.await("the compose screen", () -> InGame.screen("msed"));
		Widget msed = UiLoader.getCurrentScreen();
		((TextFieldWidget) msed.findByName("snam")).setLabel("Bob");
		InGame.run("semail");
		assertEquals("Hãy nhập người nhận và nội dung thư", info());
		// Waits for the info popup to close before the complete attempt, so the earlier message
		// cannot stand in for a later one.
		InGame.await("the message gone", () -> info() == null);
		((TextFieldWidget) msed.findByName("smes")).setLabel("Chao Bob");
		((TextFieldWidget) msed.findByName("fslver")).setLabel("50");
		InGame.run("semail");
		InGame.await("the mail at Bob", () -> bobRole.get("mails") != null && !((List<?>) bobRole.get("mails")).isEmpty());
		// The 200 set above minus the 50 attached to the mail.
		assertEquals(150, ann.get("slver"));
		assertEquals("Chao Bob", ((Map<?, ?>) ((List<?>) bobRole.get("mails")).get(0)).get("desc"));

		// Bob's mail to Ann asks 30 silver for its contents
		bob.send(11, 1, "Ann", "Thu cua Bob", 0, 0, 30, 0, (short) 0);
		// The 30 among Bob's packet values is the price this test later pays.
		InGame.await("the mail at Ann", () -> ann.get("mails") != null && !((List<?>) ann.get("mails")).isEmpty());
		InGame.run("go(mlst)");
		InGame.await("the mail list", () -> InGame.screen("mlst") && rows("mals").size() == 1);
		ValueNode row = rows("mals").get(0);
		assertEquals("Bob", row.getString("name"));
		NamedArgs read = new NamedArgs("read");
		// The read action gets the row's record as its only argument.
		read.setArgs(new Object[] { row });
		UiLoader.handleAction(read);
		InGame.await("the mail read", () -> InGame.screen("mred"));
		assertTrue(UiLoader.getCurrentScreen().getOwner().getString("smes").contains("Thu cua Bob"));
		// Paying moves the asked 30: Ann goes from 150 to 120, and Bob, given no silver in this
		// test, ends with exactly 30.
		InGame.run("mgpa");
		InGame.await("paid", () -> Integer.valueOf(120).equals(ann.get("slver")));
		assertEquals(30, bobRole.get("slver"));
		InGame.await("the list shown again", () -> InGame.screen("mlst"));
	}

	@Test
	public void friendsAndTheBlacklist() throws Exception {
		InGame.run("go(frdy)");
		InGame.await("the friend list", () -> InGame.screen("frdy"));
		// Fires addfridtx with a field holding "Bob", as the name box would pass it.
		typed("addfridtx", "Bob");
		// The notice is a system line with an empty speaker, so it starts with ":".
		InGame.await("the notice", () -> lines("systm").contains(":Bob đã được thêm vào danh sách bạn bè"));
		InGame.run("sthyou");
		InGame.await("Bob in the friend list", () -> rows("hylt").size() == 1);
		assertEquals("Bob", rows("hylt").get(0).getString("left"));

		typed("addhmdtx", "Bob");
		InGame.run("sthmd");
		InGame.await("Bob in the blacklist", () -> rows("helt").size() == 1);
		// Showing the blacklist hides the friend list panel.
		assertFalse(UiLoader.getCurrentScreen().findByName("hylt").isVisible());
		bob.chat("prvte", "Ann", "Nghe khong");
		// The server refuses Bob's private line to Ann and sends him a system line instead.
		InGame.await("Bob refused", () -> bob.lines().contains("systm :Ann không nhận tin của bạn"));

		NamedArgs pick = new NamedArgs("sthmdlt");
		// Selects the blacklist row, so the following delhmd removes that entry.
		pick.setArgs(new Object[] { rows("helt").get(0) });
		UiLoader.handleAction(pick);
		InGame.run("delhmd");
		InGame.await("Bob off the blacklist", () -> rows("helt").isEmpty());
		// The server's own blacklist for Ann is empty as well, not just the client's list.
		assertTrue(((List<?>) role("Ann").get("black")).isEmpty());
	}

	// ------------------------------------------------------------------ helpers

	/** The chat log of the channel as "speaker:text". */
	private static List<String> lines(String channel) {
		// Rows longer than three fields take their text from index 2, shorter ones from index 1,
		// so {"Ann", "Xin chao"} becomes "Ann:Xin chao".
		List<String> list = new ArrayList<String>();
		for (Object o : ChatManager.takeMessages(ChatManager.channelIndex(channel))) {
			String[] row = (String[]) o;
			list.add(row[0] + ":" + (row.length > 3 ? row[2] : row[1]));
		}
		return list;
	}

	/** The text shown by the last info popup. */
	private static String info() {
		PopupBox popup = UiLoader.getCurrentPopup();
		// Only a popup named "info" counts. Any other popup, or none, gives null.
		return popup != null && "info".equals(popup.name) ? popup.getOwner().getString("txt") : null;
	}

	/** The records of the rows of a list of the current screen. */
	private static List<ValueNode> rows(String list) {
		List<ValueNode> rows = new ArrayList<ValueNode>();
		Widget panel = UiLoader.getCurrentScreen().findByName(list);
		// Only touchable children with an owner record are taken, so other children of the panel
		// are skipped.
		for (Widget w = panel.getFirstChild(); w != null; w = w.nextSibling)
			if (w.isTouchable() && w.getOwner() != null)
				rows.add(w.getOwner());
		return rows;
	}

	/** A name typed into the text box that the command opens, then validated. */
	private static void typed(String command, String text) {
		// A fresh field outside the UI, passed to the command as its argument.
		TextFieldWidget field = new TextFieldWidget();
		field.setLabel(text);
		NamedArgs args = new NamedArgs(command);
		args.setArgs(new Object[] { field });
		UiLoader.handleAction(args);
	}

	/** The role the server holds under that name. */
	private Map<String, Object> role(String name) {
		Map<Integer, Map<String, Object>> roles = game.roles();
		// The roles map is locked while iterating. An AssertionError follows if no role carries
		// that name.
		synchronized (roles) {
			for (Map<String, Object> role : roles.values())
				if (name.equals(role.get("name")))
					return role;
		}
		throw new AssertionError("no role " + name);
	}

	/** A second player in the game: logs in, makes a role, enters; keeps what the server sends. */
	static final class Peer {
		private final RawPlayer raw;
		private final List<String> lines = new ArrayList<String>();

		Peer(GameServer server, String name) throws Exception {
			raw = new RawPlayer(server.getPort());
			raw.enter(name);
			// A daemon thread, so a reader still blocked after the test does not keep the JVM
			// running.
			Thread reader = new Thread(this::read, "peer " + name);
			reader.setDaemon(true);
			reader.start();
		}

		void chat(String tag, String target, String text) throws IOException {
			send(15, 1, tag, target, text);
		}

		void send(int group, int sub, Object... values) throws IOException {
			raw.send(group, sub, values);
		}

		/** The chat lines received, as "channel speaker:text". */
		List<String> lines() {
			// Returns a copy taken under the same lock the reader uses, so callers can iterate
			// while lines keep arriving.
			synchronized (lines) {
				return new ArrayList<String>(lines);
			}
		}

		private void read() {
			try {
				while (true) {
					// Blocks until the next group-15 packet from the server.
					DataInputStream p = raw.await(15, -1);
					String tag = p.readUTF();
					// The int between tag and speaker is read only to skip it.
					p.readInt();
					String speaker = p.readUTF();
					String text = p.readUTF();
					synchronized (lines) {
						// Stored as "tag speaker:text", e.g. "world Ann:Xin chao".
						lines.add(tag + " " + speaker + ":" + text);
					}
				}
			} catch (IOException e) {
				// closed
			}
		}

		void close() throws IOException {
			raw.close();
		}
	}
}
