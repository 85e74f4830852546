package com.ea.product;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ea.android.eadroid.core.AppManager;
import com.ea.android.eadroid.core.DeviceLoader;
import com.ea.engine.core.EaMIDlet;
import com.ea.engine.core.EngineCanvas;

import unnamed.ActionWidget;
import unnamed.ActivityScreen;
import unnamed.ArgsPredicate;
import unnamed.AuctionMenuHandler;
import unnamed.Connection;
import unnamed.DataRecord;
import unnamed.EquipmentMenu;
import unnamed.GameScreen;
import unnamed.GuideTutorial;
import unnamed.HelpTabScreen;
import unnamed.LayoutPanel;
import unnamed.MailScreen;
import unnamed.Menu2;
import unnamed.MessageChannel;
import unnamed.MessageListener;
import unnamed.MessageListener2;
import unnamed.NamedArgs;
import unnamed.Packet;
import unnamed.PetManager;
import unnamed.PetScreenHandler;
import unnamed.Player;
import unnamed.PopupBox;
import unnamed.PropertyBundle;
import unnamed.ResourceCache;
import unnamed.RoleScreenController;
import unnamed.SceneNames;
import unnamed.SettingsScreen;
import unnamed.ShopCommandHandler;
import unnamed.SkillMenuController;
import unnamed.Task;
import unnamed.TaskWorker;
import unnamed.TextConfig;
import unnamed.TextFieldWidget;
import unnamed.UiEventHandler;
import unnamed.UiLoader;
import unnamed.ValueNode;
import unnamed.Widget;
import unnamed.ChatFrameTask;

/**
 * The game's MIDlet: brings up the display, the UI, the resources, the controllers and the
 * connection, then shows the first scenes up to the login screen. Its statics are the shared
 * helpers the controllers use to open, show and close widgets, and the game's channel.
 */
public final class MainMIDlet extends EaMIDlet implements MessageListener, ArgsPredicate, Task, SceneNames {

	/** Manifest property with the game server's address, "host:port". */
	public static final String SERVER_PROPERTY = "Server-Address";
	/** Manifest property with the distribution channel code. */
	public static final String CHANNEL_PROPERTY = "Channel-Code";
	/** The widget library, the module pack and the saved user settings. */
	private static final String WIDGET_LIBRARY = "wlib";
	private static final String MODULE_PACK = "modu.pack";
	private static final String SETTINGS_FILE = "uset.bprp";
	/** Scenes are shown in order up to the login screen, this long each. */
	private static final long SCENE_TIME = 1500L;
	private static final String LOGIN_SCENE = "main";

	/** The game's channel: every controller makes its packets here. */
	public static final MessageChannel gameMenu = MessageChannel.DEFAULT;
	/** The account the login answered with; its id goes with the role-list request. */
	public static DataRecord loginMenu;
	public static PropertyBundle userSettings = PropertyBundle.create(SETTINGS_FILE);
	public static String channelCode = "";

	private static final int MODE_SMALL = 0, MODE_MEDIUM = 1, MODE_LARGE = 2;
	private static int screenMode = -1;
	private static Connection server;
	private static int sceneIndex;

	/** The number input: its popup, target widget and limits. */
	private static PopupBox inputPopup;
	private static Widget inputTarget;
	private static int inputMaxLength;
	private static int inputMaxValue;

	public MainMIDlet() {
	}

	public static MainMIDlet getInstance() {
		return (MainMIDlet) EaMIDlet.getInstance();
	}

	@Override
	protected void onStart() {
		EngineCanvas canvas = startEngine();
		channelCode = property(CHANNEL_PROPERTY, "");
		if (UiLoader.isInitialized())
			getHost().setCurrent(canvas);
		else
			UiLoader.init(getHost(), canvas);
		UiLoader.loadWidgets(WIDGET_LIBRARY);
		TextConfig.initCatalogs();
		DataRecord.setLoader(ResourceCache.instance.loadPack(MODULE_PACK));
		loadSettings();
		UiLoader.getModel().addHandler(this);
		register(UiEventHandler.clearQueue());
		register(PetScreenHandler.leaveBattle());
		register(SkillMenuController.refreshProduceLabels());
		register(ChatFrameTask.goBack());
		register(PetManager.getInstance2());
		register(GuideTutorial.getInstance3());
		register(EquipmentMenu.getInstance4());
		register(MailScreen.getInstance5());
		register(RoleScreenController.getInstance6());
		register(SettingsScreen.getInstance6());
		register(HelpTabScreen.getInstance7());
		register(AuctionMenuHandler.getInstance8());
		register(ShopCommandHandler.getInstance());
		connect(property(SERVER_PROPERTY, null));
		ResourceCache.instance.downloader = gameMenu.newMessage((byte) 1, (byte) 2);
		// What the server sends (map boards, files) is kept in the record store for the next time.
		ResourceCache.debugLogging = true;
		for (int i = 0; i < Player.rlPrefixes.length; i++)
			ResourceCache.instance.setGroupLimit(Player.rlPrefixes[i], 8);
		sceneIndex = 0;
		if (!process(0))
			TaskWorker.incWorker.schedule(this, 0, SCENE_TIME, SCENE_TIME);
	}

	@Override
	protected void onStop() {
		TaskWorker.incWorker.cancel(this);
		if (server != null)
			server.close();
		saveSettings();
		closeFileSystem();
	}

	private String property(String key, String defValue) {
		String value = getString(key);
		return value != null ? value.trim() : defValue;
	}

	/**
	 * A controller takes the UI's commands and the packets the server sends.
	 */
	private static void register(Object controller) {
		UiLoader.getModel().addHandler((ArgsPredicate) controller);
		gameMenu.addListener((MessageListener2) controller);
	}

	private void connect(String address) {
		server = Connection.create(2);
		server.setName("game");
		server.setHandler(this);
		server.setDispatcher(gameMenu);
		gameMenu.setParent(server);
		if (address != null)
			server.setUrl(address);
	}

	/**
	 * Moves the connection to the address of the chosen area, when it names one.
	 */
	public static void runMenuAction(MessageChannel channel) {
		String address = unnamed.MainFrameController.instance.statusText;
		Connection connection = channel.getParent();
		if (connection != null && address != null && address.length() > 0 && !address.equals(connection.url)) {
			connection.close();
			connection.setUrl(address);
		}
	}

	/**
	 * Shows the next of the first scenes on each run, and stops at the login screen. A scene whose
	 * layout is missing is passed over.
	 */
	@Override
	public boolean process(int n) {
		while (sceneIndex < sceneNames.length) {
			String name = sceneNames[sceneIndex++];
			boolean shown = openFrame(name, null) != null;
			if (LOGIN_SCENE.equals(name))
				return true;
			if (shown)
				return false;
		}
		return true;
	}

	@Override
	public void finish(int n) {
	}

	@Override
	public String getTaskName() {
		return "MainMIDlet";
	}

	/**
	 * "close" is the action of a dialog button that only closes the dialog.
	 */
	@Override
	public boolean accepts(Object command, Object[] args) {
		if ("close".equals(command)) {
			closePopup();
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- connection events

	@Override
	public void onReceive(Packet packet) {
	}

	@Override
	public void onError(Throwable error, Object code, String message) {
		if (message != null && UiLoader.isInitialized())
			showInfoNoIcon(message);
	}

	@Override
	public void onSend(Packet packet) {
	}

	@Override
	public void onConnect() {
	}

	@Override
	public void onDisconnect() {
	}

	// ---------------------------------------------------------------- widgets

	/**
	 * The open screen, popup or window of that name, or null.
	 */
	public static Widget getWidget(String name) {
		if (!UiLoader.isInitialized() || UiLoader.getCurrentScreen() == null)
			return null;
		return UiLoader.findWidget(name);
	}

	/**
	 * A named popup held by a screen, not shown; null when the screen holds none.
	 */
	public static PopupBox getWidgetFrom(Widget screen, String name) {
		Widget widget = null;
		if (screen instanceof Menu2)
			widget = ((Menu2) screen).getItem(name);
		else if (screen instanceof PopupBox)
			widget = ((PopupBox) screen).getItem(name);
		if (widget == null && screen != null)
			widget = screen.findByName(name);
		return widget instanceof PopupBox ? (PopupBox) widget : null;
	}

	/**
	 * The popup of that name held by the open screen of that name.
	 */
	public static PopupBox setWidgetText(String screen, String popup) {
		return getWidgetFrom(getWidget(screen), popup);
	}

	public static PopupBox createPopup(String name, ValueNode values) {
		return UiLoader.loadPopup(name, values);
	}

	public static PopupBox createPopupShown(String name, ValueNode values) {
		PopupBox popup = UiLoader.loadPopup(name, values);
		if (popup != null)
			UiLoader.showPopup(popup);
		return popup;
	}

	public static GameScreen createScreen(String name, ValueNode values) {
		return UiLoader.loadWindow(name, values);
	}

	public static Menu2 loadFrame(String name, ValueNode values) {
		return UiLoader.loadScreen(name, values);
	}

	/**
	 * Loads a page and shows it in place of the current one.
	 */
	public static Menu2 openFrame(String name, ValueNode values) {
		Menu2 page = UiLoader.loadScreen(name, values);
		if (page != null)
			UiLoader.showScreen(page);
		return page;
	}

	public static GameScreen openScreenAndShow(String name, ValueNode values) {
		GameScreen window = UiLoader.loadWindow(name, values);
		if (window != null)
			UiLoader.showWindow(window);
		return window;
	}

	public static PopupBox openPopup(Widget screen, String name) {
		PopupBox popup = getWidgetFrom(screen, name);
		if (popup != null)
			showPopup(popup);
		return popup;
	}

	public static PopupBox openPopup(String screen, String name) {
		return openPopup(getWidget(screen), name);
	}

	public static void showPopup(PopupBox popup) {
		UiLoader.showPopup(popup);
	}

	/**
	 * Shows a loaded widget by its kind: a popup over the page, a window, or a page.
	 */
	public static void showWidget(Widget widget) {
		// A popup already shown stays as it is: attaching it again would first detach it, which
		// unbinds the rows added to it since.
		if (widget instanceof PopupBox) {
			if (!widget.isEffectivelyVisible())
				UiLoader.showPopup((PopupBox) widget);
		} else if (widget instanceof GameScreen)
			UiLoader.showWindow((GameScreen) widget);
		else if (widget instanceof Menu2)
			UiLoader.showScreen((Menu2) widget);
	}

	/**
	 * Closes the popup on top of the current page.
	 */
	public static void closePopup() {
		if (UiLoader.getCurrentScreen() == null)
			return;
		PopupBox popup = UiLoader.getCurrentPopup();
		if (popup != null)
			popup.detach();
		if (popup == inputPopup)
			inputPopup = null;
	}

	public static void goBack() {
		UiLoader.handleAction(new NamedArgs("!back"));
	}

	/**
	 * Shows no page: the page stack is emptied.
	 */
	public static void resetView() {
		UiLoader.getDisplay().removeAllChildren();
	}

	public static void refreshScreen() {
		UiLoader.getCanvas().refresh();
	}

	// ---------------------------------------------------------------- messages and dialogs

	/**
	 * A short text shown over the current page.
	 */
	public static void showInfoNoIcon(String text) {
		showInfo(text, 3000);
	}

	public static void showInfo(String text, int time) {
		ValueNode values = new ValueNode();
		values.setValue("txt", text);
		PopupBox popup = UiLoader.loadPopup("info", values);
		if (popup != null)
			UiLoader.showPopupTimed(popup, time);
	}

	/**
	 * A dialog with the text and one button per label; each button runs its action, "close" only
	 * closes the dialog.
	 */
	public static PopupBox showAlert(String text, String[] labels, String[] actions) {
		ValueNode values = new ValueNode();
		values.setValue("txt", text);
		PopupBox popup = UiLoader.loadPopup("alert", values);
		if (popup != null && labels != null) {
			LayoutPanel buttons = (LayoutPanel) popup.findByName("lt");
			for (int i = 0; buttons != null && i < labels.length; i++) {
				ValueNode button = new ValueNode();
				button.setValue("txt", labels[i]);
				ActionWidget item = (ActionWidget) buttons.addItemWithModel(button, (ActionWidget) UiLoader.getWidgetById(150));
				item.setLabel(labels[i]);
				if (actions != null && i < actions.length)
					item.setActionName(actions[i]);
			}
		}
		return popup;
	}

	public static PopupBox showAlertSafe(String text, String[] labels, String[] actions) {
		PopupBox popup = showAlert(text, labels, actions);
		if (popup != null)
			UiLoader.showPopup(popup);
		return popup;
	}

	// ---------------------------------------------------------------- number input

	/**
	 * Opens the number input ("inpt") with at most maxLength digits and a value up to maxValue. A
	 * target widget takes the accepted value; the caller then reads it on "onac".
	 */
	public static void showInput(String text, int maxLength, int maxValue, Widget target, String title) {
		ValueNode values = new ValueNode();
		values.setValue("title", title);
		// the auction tells a page jump from a bid by this tag (AuctionController "onac")
		values.setValue("inputTag", text);
		inputTarget = target;
		inputMaxLength = maxLength;
		inputMaxValue = maxValue;
		inputPopup = UiLoader.loadPopup("inpt", values);
		if (inputPopup != null) {
			TextFieldWidget field = inputField();
			if (field != null) {
				// a number field's limit is its largest value; the callers offer maxLength first
				// (the sell and drop inputs: "the prefilled amount is the whole stack")
				field.setMaxLength(maxValue);
				field.setLabel(String.valueOf(maxLength));
			}
			UiLoader.showPopup(inputPopup);
		}
	}

	private static TextFieldWidget inputField() {
		Widget field = inputPopup != null ? inputPopup.findByName("txt") : null;
		return field instanceof TextFieldWidget ? (TextFieldWidget) field : null;
	}

	/**
	 * The input's own commands: "inpt" (the number changed) keeps the value within the limits;
	 * on "onac" a target widget takes the value and the caller goes on.
	 */
	public static boolean handleInputKey(Object command, Object[] args) {
		TextFieldWidget field = inputField();
		if (field == null)
			return false;
		if ("inpt".equals(command)) {
			if (inputMaxValue > 0 && getInputValue() > inputMaxValue)
				field.setLabel(String.valueOf(inputMaxValue));
			return true;
		}
		if ("onac".equals(command) && inputTarget instanceof ActionWidget)
			((ActionWidget) inputTarget).setLabel(String.valueOf(getInputValue()));
		return false;
	}

	/**
	 * The typed number; 0 when nothing or no number was typed.
	 */
	public static int getInputValue() {
		TextFieldWidget field = inputField();
		String text = field != null ? field.getLabel() : null;
		try {
			return text != null ? Integer.parseInt(text.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static ActionWidget getInputWidget() {
		return inputTarget instanceof ActionWidget ? (ActionWidget) inputTarget : null;
	}

	// ---------------------------------------------------------------- screen modes

	private static int screenMode() {
		if (screenMode == -1 && DeviceLoader.device != null) {
			int side = Math.min(DeviceLoader.device.getWidth2(), DeviceLoader.device.getHeight2());
			screenMode = side >= 480 ? MODE_LARGE : side < 240 ? MODE_SMALL : MODE_MEDIUM;
		}
		return screenMode;
	}

	/**
	 * The large layout: popups in place of full pages.
	 */
	public static boolean isLargeScreen() {
		return screenMode() == MODE_LARGE;
	}

	public static boolean isSmallScreen() {
		return screenMode() == MODE_SMALL;
	}

	public static boolean isScreenSupported() {
		return false;
	}

	public static boolean canShowPayList() {
		return true;
	}

	// ---------------------------------------------------------------- settings

	private static void loadSettings() {
		PropertyBundle saved = (PropertyBundle) ResourceCache.instance.getResourceDirect(SETTINGS_FILE);
		if (saved != null)
			userSettings = saved;
	}

	public static void saveSettings() {
		ResourceCache.instance.saveToRms(SETTINGS_FILE, userSettings.toBytes());
	}

	// ---------------------------------------------------------------- payment, device

	public static boolean hasChannelPrefix212() {
		return channelCode.startsWith("212");
	}

	public static boolean hasChannelPrefix256() {
		return channelCode.startsWith("256");
	}

	public static void preparePayment() {
	}

	public static String getPhoneNumber() {
		return AppManager.getInstance().getProperty("microedition.nativePhoneNumber");
	}

	public static void openUrl(String url) {
		Activity activity = AppManager.getInstance().getActivity().getActivity();
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void closeFileSystem() {
		ResourceCache.closeFileSystem();
	}
}
