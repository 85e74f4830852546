/*
 * Drives the payment screens, the settings screens, and leaving a role or the game through the
 * InGame rule. Each test checks what its actions leave on screen, in the saved user settings or in
 * the player's data. The helpers find rows by a datapd field, run actions with a row as context,
 * read the text of the popup named info, and open the pay list for one way to pay. The SMS test
 * sets a static confirmation flag and resets it in a finally block, and the leaving test resets
 * ChatManager.worldOpen midway.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.plugin.gcf.AndroidMessageConnection;
import com.ea.product.InGame;
import com.ea.product.MainMIDlet;
import com.ea.product.tlol.EaActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs of payment (20/1, 20/2, 20/4, 20/6 and the browser; the stand-in never grants
 * anything paid), settings (setg kept in the user settings, syse sent with 2/21 and 2/25) and
 * leaving the role or the game (2/14, exitmain, !exit).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
	@Rule
	public final InGame game = new InGame();

	/**
	 * Returns null when the screen, the list or a row's datapd is missing, so it can be polled
	 * before the screen has loaded.
	 */
	private static Widget row(String screen, String list, String field, String value) {
		Widget widget = MainMIDlet.getWidget(screen);
		Widget panel = widget != null ? widget.findByName(list) : null;
		for (Widget row = panel != null ? ((LayoutPanel) panel).firstSelectable() : null; row != null; row = row.nextSibling)
			if (row.getAttribute("datapd") != null && value.equals(((ValueNode) row.getAttribute("datapd")).getString(field)))
				return row;
		return null;
	}

	private static void runOn(Widget row, String action) {
		UiLoader.handleAction(UiLoader.parseAction(action, row));
	}

	private static String info() {
		PopupBox popup = UiLoader.getCurrentPopup();
		// null when no popup is up or the popup is not the info one, so a wait for null passes
		// once the message closes.
		return popup != null && "info".equals(popup.name) ? ((TextWidget) popup.findByName("txt")).getText() : null;
	}

	/** Opens the ways to pay and the pay list of one way. */
	private static void payList(String way) throws Exception {
		InGame.run("go(payfs)");
		InGame.await("the ways to pay", () -> row("payfs", "fslt", "type", way) != null);
		runOn(row("payfs", "fslt", "type", way), "cz(this.datapd)");
		// The wait is for the 10000 row to appear in the chosen way's list.
		InGame.await("the pay list", () -> row("paylt", "pylt", "money", "10000") != null);
	}

	@Test
	public void aCardIsSentOnlyWithItsNumberAndIsRecordedUnpaid() throws Exception {
		Player me = game.enter("Payer");
		// Gold before paying, used at the end to show that an unpaid card leaves it unchanged.
		int gold = me.getInt2("jyb");
		payList("card");
		runOn(row("paylt", "pylt", "money", "10000"), "selectfs(this.datapd)");
		InGame.await("the card form", () -> MainMIDlet.getWidget("rech") != null);
		Widget rech = MainMIDlet.getWidget("rech");
		// With both fields empty, recharge only puts up a message, which is checked by its text.
		InGame.run("recharge");
		assertEquals("Số thẻ nạp không thể để trống", info());
		// The next recharge waits until that message has closed.
		InGame.await("the message gone", () -> info() == null);
		((TextFieldWidget) rech.findByName("num")).setLabel("123456789");
		((TextFieldWidget) rech.findByName("psd")).setLabel("999");
		// Runs with the form as its context, so recharge reads num and psd from rech.
		UiLoader.handleAction(UiLoader.parseAction("recharge", rech));
		InGame.run("go(payrd,Lịch sử nạp)");
		InGame.await("the recharge record", () -> row("payrd", "list", "left", "Thẻ 123456789 10000: chưa thanh toán") != null);
		assertEquals(gold, me.getInt2("jyb"));
	}

	@Test
	public void anSmsPaymentAsksTheUserBeforeItIsSent() throws Exception {
		game.enter("Texter");
		// Grants the phone-state permissions and sets a line number on the shadowed telephony
		// service before the SMS way is used.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE",
				"android.permission.READ_PHONE_NUMBERS");
		TelephonyManager phone = (TelephonyManager) AppManager.getInstance().getActivity().getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setLine1Number("0901234567");
		payList("sms");
		// Static, so it is reset in the finally block to keep the dialog out of other tests.
		AndroidMessageConnection.confirmationRequired = true;
		try {
			runOn(row("paylt", "pylt", "money", "10000"), "selectfs(this.datapd)");
			InGame.await("the notice", () -> "Tin nhắn nạp 10000 đồng: chưa thanh toán".equals(info()));
			InGame.await("the confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		} finally {
			AndroidMessageConnection.confirmationRequired = false;
		}
	}

	@Test
	public void theWebWayOpensThePayPageInTheBrowser() throws Exception {
		game.enter("Surfer");
		payList("web");
		runOn(row("paylt", "pylt", "money", "20000"), "selectfs(this.datapd)");
		// The web way starts a view intent whose page path ends in the chosen amount, 20000.
		Intent intent = shadowOf(AppManager.getInstance().getActivity().getActivity()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1/pay/web/20000", intent.getDataString());
	}

	@Test
	public void theConnectionChosenIsKeptInTheUserSettings() throws Exception {
		game.enter("Setter");
		InGame.run("go(setg)");
		InGame.await("the settings", () -> InGame.screen("setg"));
		// The high toggle is selected before any choice is made.
		assertTrue(((Toggle) MainMIDlet.getWidget("setg").findByName("high")).isSelected());
		InGame.run("chnet(gprs)");
		// A restart: a new process starts with empty settings, then the app loads the saved ones.
		MainMIDlet.userSettings = PropertyBundle.create("uset.bprp");
		Robolectric.buildActivity(EaActivity.class).setup();
		InGame.await("the login screen", () -> InGame.screen("main"));
		assertEquals("gprs", MainMIDlet.userSettings.getString("netset", null));
		InGame.run("go(setg)");
		InGame.await("the settings again", () -> InGame.screen("setg"));
		assertTrue(((Toggle) MainMIDlet.getWidget("setg").findByName("GPRS")).isSelected());
	}

	@Test
	public void chatChannelsSentAreKeptForTheRoleAcrossLeavingAndQuitEndsTheApp() throws Exception {
		Player me = game.enter("Leaver");
		String name = me.getName();
		InGame.run("go(syse)");
		InGame.await("the system settings", () -> InGame.screen("syse"));
		// Kept so it can be restored after leaving; any later change then has to come from
		// entering the role again.
		int world = ChatManager.worldOpen;
		InGame.run("syop(world)");
		InGame.run("syseb");
		InGame.run("go(syse)");
		InGame.await("the system settings", () -> InGame.screen("syse"));
		InGame.run("exrlok");
		InGame.await("the role list", () -> InGame.screen("rllt"));
		ChatManager.worldOpen = world;
		LayoutPanel names = (LayoutPanel) UiLoader.getCurrentScreen().findByName("names");
		// Waits until the first selectable row is the one named hrole.
		InGame.await("the role", () -> names.firstSelectable() != null && "hrole".equals(names.firstSelectable().name));
		((ActionWidget) names.firstSelectable()).fireAction();
		InGame.run("slrl");
		// The game screen alone is not enough: worldOpen must also differ from the restored value.
		InGame.await("the game again", () -> InGame.screen("risk") && ChatManager.worldOpen != world);
		assertEquals(name, Player.localPlayer.getName());
		InGame.run("!exit");
		InGame.await("the app stopped", () -> ((Application2) MainMIDlet.getInstance()).started);
	}
}
