/*
 * Static hub for the UI layer. It loads a library of images and widgets from a binary resource
 * into id and name tables, and builds screens, windows and popups from their own binary resources.
 * It holds the single canvas set by init, turns action strings into NamedArgs and dispatches them,
 * and translates text through a lazily loaded string table. Any method that goes through getCanvas
 * throws until init has run.
 */
package unnamed;

import com.ea.engine.core.EngineCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public final class UiLoader {
	/**
	 * Set only by init; a second init throws, and getCanvas throws while this is null.
	 */
	private static EngineCanvas canvas;
	public static final FrameDispatcher model;
	public static boolean ready;
	/**
	 * Filled by readWidgets, keyed by Integer id; a later widget with the same id replaces the
	 * earlier one.
	 */
	protected static Hashtable widgetsById;
	private static Hashtable imagesById;
	/**
	 * Holds only the widgets whose name is non-null.
	 */
	private static Hashtable widgetsByName;
	/**
	 * Translation table; null until the first translate, and again after clearStrings.
	 */
	private static Hashtable strings;
	private static String locale;
	
	public static FrameDispatcher getModel() {
		return UiLoader.model;
	}
	
	/**
	 * Stream layout: two ints and two bytes of header, skipped. Next comes an unsigned-byte count
	 * of widgets, each a tag byte plus state. Then an unsigned-byte count of effect records, each
	 * a widget id short, a child id short, an effect tag byte and the effect's data, and a final
	 * int. The first PopupBox read becomes the root. Widgets before it are read but dropped. Any
	 * exception is logged, and the root found so far, possibly null, is returned.
	 */
	private static PopupBox readPopup(final DataInputStream dataInputStream, final ValueNode valueNode) {
		PopupBox obj = null;
		try {
			dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readByte();
			dataInputStream.readByte();
			final int count = dataInputStream.readUnsignedByte();
			int i = 0;
			while (i < count) {
				// An unknown tag gives null, so readState throws and the catch ends the whole
				// load.
				final Widget instance = createWidget(dataInputStream.readUnsignedByte());
				instance.readState(dataInputStream);
				if (obj == null && instance instanceof PopupBox) {
					obj = (PopupBox) instance;
				}
				if (obj != null) {
					// After the root, chain effects go to showIn and every other widget, the root
					// included, goes to registerItem.
					if (instance instanceof ChainEffect) {
						obj.showIn((ChainEffect) instance, valueNode);
					} else {
						obj.registerItem(instance);
					}
				}
				++i;
			}
			if (valueNode != null) {
				valueNode.addChild(obj, true);
			}
			for (int j = dataInputStream.readUnsignedByte(), k = 0; k < j; ++k) {
				final short widgetId = dataInputStream.readShort();
				final short childId = dataInputStream.readShort();
				final WidgetEffect transition = createTransition(dataInputStream.readUnsignedByte());
				// A known tag's effect reads its own parameters from the stream here, before the
				// target is resolved.
				if (transition != null) {
					transition.load(dataInputStream);
				}
				final Widget target = resolveChild(obj, widgetId, childId);
				if (target != null) {
					target.addAction(transition);
				}
			}
			// Trailing int is read and discarded.
			dataInputStream.readInt();
		} catch (Exception ex) {
			Console.error(new StringBuffer().append("UI.loadPopupBox ").append(obj).toString(), ex);
		}
		return obj;
	}
	
	/**
	 * The stream is always closed, even when reading fails; close errors are ignored, including
	 * those of a missing file, whose stream has nothing under it.
	 */
	public static PopupBox loadPopup(final String s, final ValueNode valueNode) {
		final DataInputStream stream = new DataInputStream(ResourceCache.openResource(s));
		PopupBox popupBox = null;
		try {
			try {
				popupBox = readPopup(stream, valueNode);
			} catch (Exception ex) {
				Console.error(new StringBuffer().append("UI.loadPopupBox ").append(s).toString(), ex);
			}
		} finally {
			try {
				stream.close();
			} catch (Exception ex2) {}
		}
		return popupBox;
	}
	
	/**
	 * Search starts at the parent, so the widget itself is never returned; the result is the
	 * nearest ScrollPane ancestor, or null.
	 */
	public static ScrollPane findParentContainer(final Widget widget) {
		Widget widget2 = widget.parent;
		while (widget2 != null) {
			
			if (widget2 instanceof ScrollPane) {
				return (ScrollPane) widget2;
			}
			widget2 = widget2.parent;
		}
		return null;
	}
	
	/**
	 * Tags 13 and 14 build a FrameBorder that receives the tag itself. Any other tag indexes
	 * WIDGET_CLASSES and uses the no-argument constructor. An out-of-range tag or a failed
	 * instantiation is logged and yields null.
	 */
	public static Widget createWidget(final int idx) {
		Widget widget = null;
		try {
			switch (idx) {
				case 13:
				case 14: {
					widget = new FrameBorder(idx);
					break;
				}
				default: {
					widget = (Widget) WidgetNames.WIDGET_CLASSES[idx].newInstance();
					break;
				}
			}
		} catch (Exception ex) {
			Console.error(new StringBuffer().append("无法识别的WidgetTag ").append(idx).toString(), ex);
		}
		return widget;
	}
	
	/**
	 * An id equal to the root's id selects the root. Otherwise the id is looked up in the root's
	 * item or component table, chosen by its type. A child id of -1 keeps that widget; any other
	 * value is then searched with findById. Example: (5, -1) on a root with id 5 gives the root;
	 * (7, 3) gives findById(3) on item 7.
	 */
	private static Widget resolveChild(Widget widget, final int n, final int n2) {
		if (n == widget.id) {
		} else if (widget instanceof Menu2) {
			widget = ((Menu2) widget).getItem(new Integer(n));
		} else if (widget instanceof PopupBox) {
			widget = ((PopupBox) widget).getItem(new Integer(n));
		} else if (widget instanceof GameScreen) {
			widget = ((GameScreen) widget).getComponent(new Integer(n));
		}
		if (n2 != -1) {
			widget = widget.findById(n2);
		}
		return widget;
	}
	
	/**
	 * Parses "name(arg, arg)" by splitting on parentheses and commas. An empty string gives null,
	 * and a string of only delimiters, such as "()", makes the first nextToken throw
	 * NoSuchElementException. Each argument is a dot path. "this" starts at the given widget. "#n"
	 * finds widget n on the canvas screen at the start of a path, or inside the current widget
	 * later on. Any other segment is a lower-cased attribute of the current widget. A path that
	 * starts with neither "this" nor "#" stays a literal string: "go(5)" yields the argument "5".
	 */
	public static NamedArgs parseAction(String action, final Widget widget) {
		NamedArgs namedArgs = null;
		if (action.length() != 0) {
			final StringTokenizer tokenizer = new StringTokenizer(action, "(,)");
			action = tokenizer.nextToken().trim();
			if (action != null) {
				namedArgs = new NamedArgs(action);
				// countTokens now counts only the arguments left after the name: "go(a, b)" gives
				// 2.
				final Object[] array = new Object[tokenizer.countTokens()];
				int i = 0;
				while (tokenizer.hasMoreTokens()) {
					final String argument = tokenizer.nextToken().trim();
					final StringTokenizer pathTokenizer = new StringTokenizer(argument, ".");
					Object current = null;
					Object value = null;
					int literal = 1;
					Object attribute = null;
					while (pathTokenizer.hasMoreTokens()) {
						final String part = pathTokenizer.nextToken();
						// "this" counts only while no widget is held, in practice at the start of
						// a path.
						if (value == null && "this".equals(part)) {
							literal = 0;
							value = (current = widget);
							attribute = null;
						} else {
							if (part != null && part.startsWith("#")) {
								Widget found;
								if (value == null) {
									if (UiLoader.canvas != null) {
										found = UiLoader.canvas.getScreen().findByName(part.substring(1));
									} else {
										found = null;
									}
								} else {
									found = ((Widget) current).findByName(part.substring(1));
								}
								if (found != null) {
									literal = 0;
									value = (current = found);
									attribute = null;
									continue;
								}
								// A "#" segment that is not found marks the argument as
								// non-literal, so it resolves to null instead of its text.
								literal = 0;
							}
							if (value == null) {
								attribute = null;
								break;
							}
							// A Widget attribute continues the path. Any other non-null attribute
							// becomes the value if it is the last segment, but a further segment
							// after it breaks with null.
							attribute = ((Widget) current).getAttribute(part.toLowerCase());
							if (attribute != null) {
								if (attribute instanceof Widget) {
									value = (current = (Widget) attribute);
									attribute = null;
									continue;
								}
								if (attribute instanceof NamedArgs) {
									// A NamedArgs attribute replaces the whole result, dropping
									// the action name and the remaining arguments.
									return (NamedArgs) attribute;
								}
							}
							value = (current = null);
						}
					}
					if (attribute == null) {
						if (literal != 0) {
							// Example: "this.label" gives the widget's label attribute, "#ok"
							// gives the found widget, and "#missing" gives null.
							value = argument;
						} else if (value == null) {
							value = attribute;
						}
					}
					else {
						value = attribute;
					}
					array[i] = value;
					++i;
				}
				namedArgs.setArgs(array);
			}
		}
		return namedArgs;
	}
	
	public static final String translate(final String s) {
		return translate(s, null);
	}
	
	/**
	 * A missing table entry returns the key unchanged; a found template is filled with the
	 * arguments by StringUtil.format.
	 */
	public static final String translate(final String s, final Object[] array) {
		String s2 = s;
		// The first call loads the table through initStrings.
		if (UiLoader.strings != null || initStrings()) {
			final String s3 = (String) UiLoader.strings.get(s2);
			if (s3 != null) {
				s2 = StringUtil.format(s3, array);
			}
		}
		return s2;
	}
	
	public static void showPopup(final PopupBox popupBox) {
		getCanvas().getScreen().attachOverlay(popupBox);
	}
	
	/**
	 * Shows the popup and closes it after n milliseconds.
	 */
	public static void showPopupTimed(final PopupBox popupBox, final int n) {
		popupBox.setTransitionId(n);
		getCanvas().getScreen().attachOverlay(popupBox);
	}
	
	/**
	 * The current page refreshes its soft keys and panel resources are reloaded before the new
	 * menu opens.
	 */
	public static void showScreen(final Menu2 menu2) {
		final Menu2 currentScreen = getCurrentScreen();
		if (currentScreen != null) {
			currentScreen.refreshSoftKeys();
		}
		Panel.reloadResources();
		menu2.open();
	}
	
	public static void showWindow(final GameScreen gameScreen) {
		getCanvas().getScreen().attachOverlay(gameScreen);
	}
	
	/**
	 * Both workers are started only if not already running, so a restart after they stop is
	 * covered. A null screenManager skips setCurrent, and canvas.init runs last, after the canvas
	 * is stored.
	 */
	public static void init(final ScreenManager screenManager, final EngineCanvas canvas) {
		if (UiLoader.canvas != null) {
			throw new IllegalArgumentException("EaCanvas could be defined only once");
		}
		if (!TaskWorker.mainWorker.isRunning()) {
			TaskWorker.mainWorker.start();
		}
		if (!TaskWorker.incWorker.isRunning()) {
			TaskWorker.incWorker.start();
		}
		UiLoader.canvas = canvas;
		if (screenManager != null) {
			screenManager.setCurrent((Displayable) canvas);
		}
		canvas.init();
	}
	
	/**
	 * Reads a name table (a short count, then UTF names), then sprite records. Each record is
	 * SpriteBox data followed by a short index into the names, so names[2] = "hero" becomes
	 * "hero.cpng". A bad index throws, and loadWidgets catches it.
	 */
	private static void readImages(final DataInputStream dataInputStream) throws IOException {
		final int nameCount = dataInputStream.readShort();
		final String[] array = new String[nameCount];
		for (int i = 0; i < array.length; ++i) {
			array[i] = dataInputStream.readUTF();
		}
		for (int spriteCount = dataInputStream.readShort(), j = 0; j < spriteCount; ++j) {
			final SpriteBox spriteBox = new SpriteBox();
			spriteBox.readFrom(dataInputStream);
			final int nameIndex = dataInputStream.readShort();
			spriteBox.setResourceName(new StringBuffer().append(array[nameIndex]).append(".cpng").toString());
			UiLoader.imagesById.put(new Integer(spriteBox.id), spriteBox);
		}
	}
	
	/**
	 * The model's dispatcher gets first chance. If it declines, "!exit" and "!back" are handled
	 * here and count as handled even without a canvas. A null argument or any other name returns
	 * false.
	 */
	public static boolean handleAction(final NamedArgs namedArgs) {
		boolean b = true;
		if (namedArgs != null) {
			if (!UiLoader.model.dispatch(namedArgs.getName(), namedArgs.getArgs())) {
				if ("!exit".equals(namedArgs.getName())) {
					if (UiLoader.canvas != null) {
						UiLoader.canvas.measure().exit();
					}
				} else if ("!back".equals(namedArgs.getName())) {
					if (UiLoader.canvas != null) {
						final PageStack screen = UiLoader.canvas.getScreen();
						// Going back pushes the previous page onto the stack rather than popping
						// the current one.
						screen.pushPage(screen.getPreviousPage());
					}
				} else {
					b = false;
				}
			}
		} else {
			b = false;
		}
		return b;
	}
	
	/**
	 * The tag indexes registeredTypes; an out-of-range tag or a failed instantiation is logged and
	 * yields null.
	 */
	public static WidgetEffect createTransition(final int n) {
		WidgetEffect transitionEffect = null;
		try {
			transitionEffect = (WidgetEffect) WidgetEffect.registeredTypes[n].newInstance();
		} catch (Exception ex) {
			Console.error(new StringBuffer().append("无法识别的TransitionTag ").append(n).toString(), ex);
		}
		return transitionEffect;
	}
	
	/**
	 * Same layout as readPopup, with the first GameScreen as root. Every widget from the root on,
	 * the root itself and chain effects included, goes to registerComponent; chain effects are
	 * also passed to showScreen.
	 */
	private static GameScreen readWindow(final DataInputStream dataInputStream, final ValueNode valueNode) {
		GameScreen obj = null;
		try {
			dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readByte();
			dataInputStream.readByte();
			final int count = dataInputStream.readUnsignedByte();
			for (int i = 0; i < count; ++i) {
				final Widget instance = createWidget(dataInputStream.readUnsignedByte());
				instance.readState(dataInputStream);
				if (obj == null && instance instanceof GameScreen) {
					obj = (GameScreen) instance;
				}
				if (obj != null) {
					if (instance instanceof ChainEffect) {
						obj.showScreen((ChainEffect) instance, valueNode);
					}
					obj.registerComponent(instance);
				}
			}
			if (valueNode != null) {
				valueNode.addChild(obj, true);
			}
			for (int j = dataInputStream.readUnsignedByte(), k = 0; k < j; ++k) {
				final short widgetId = dataInputStream.readShort();
				final short childId = dataInputStream.readShort();
				final WidgetEffect transition = createTransition(dataInputStream.readUnsignedByte());
				if (transition != null) {
					transition.load(dataInputStream);
				}
				final Widget target = resolveChild(obj, widgetId, childId);
				if (target != null) {
					target.addAction(transition);
				}
			}
			dataInputStream.readInt();
		} catch (Exception ex) {
			Console.error(new StringBuffer().append("UI.loadWindow ").append(obj).toString(), ex);
		}
		return obj;
	}
	
	public static GameScreen loadWindow(final String s, final ValueNode valueNode) {
		final DataInputStream stream = new DataInputStream(ResourceCache.openResource(s));
		GameScreen gameScreen = null;
		try {
			try {
				gameScreen = readWindow(stream, valueNode);
			} catch (Exception ex) {
				Console.error(new StringBuffer().append("UI.loadWindow ").append(s).toString(), ex);
			}
		} finally {
			try {
				stream.close();
			} catch (Exception ex2) {}
		}
		return gameScreen;
	}
	
	public static EngineCanvas getCanvas() {
		if (UiLoader.canvas == null) {
			throw new IllegalArgumentException("EaCanvas not initialized");
		}
		return UiLoader.canvas;
	}
	
	/**
	 * Reads a short count of widgets, each a tag byte plus data. An error stops reading, but
	 * widgets already stored stay in the tables.
	 */
	private static void readWidgets(final DataInputStream dataInputStream) {
		try {
			for (int count = dataInputStream.readShort(), i = 0; i < count; ++i) {
				final Widget instance = createWidget(dataInputStream.readUnsignedByte());
				instance.readFrom(dataInputStream);
				UiLoader.widgetsById.put(new Integer(instance.id), instance);
				if (instance.name != null) {
					UiLoader.widgetsByName.put(instance.name, instance);
				}
			}
		} catch (Exception ex) {
			Console.error("加载控件异常", ex);
		}
	}
	
	/**
	 * The header is one int and two bytes, skipped. Images must be read before widgets because
	 * both come from the same stream. The tables are added to, never cleared, so repeated loads
	 * merge.
	 */
	public static void loadWidgets(final String s) {
		final DataInputStream stream = new DataInputStream(ResourceCache.openResource(s));
		try {
			try {
				stream.readInt();
				stream.readByte();
				stream.readByte();
				readImages(stream);
				readWidgets(stream);
			} catch (Exception ex) {
				Console.error("加载控件异常", ex);
			}
		} finally {
			try {
				stream.close();
			} catch (Exception ex2) {}
		}
	}
	
	/**
	 * Returns null for an id no image record used.
	 */
	public static SpriteBox getImage(final int n) {
		return (SpriteBox) UiLoader.imagesById.get(new Integer(n));
	}
	
	public static PageStack getDisplay() {
		return getCanvas().getScreen();
	}
	
	/**
	 * Same layout as readPopup, with the first Menu2 as root. Every widget from the root on goes
	 * to unlinkChild, and chain effects also go to showIn.
	 */
	private static Menu2 readScreen(final DataInputStream dataInputStream, final ValueNode valueNode) {
		Menu2 obj = null;
		try {
			dataInputStream.readInt();
			dataInputStream.readInt();
			dataInputStream.readByte();
			dataInputStream.readByte();
			final int count = dataInputStream.readUnsignedByte();
			int i = 0;
			while (i < count) {
				final Widget instance = createWidget(dataInputStream.readUnsignedByte());
				instance.readState(dataInputStream);
				if (obj == null && instance instanceof Menu2) {
					obj = (Menu2) instance;
				}
				if (obj != null) {
					if (instance instanceof ChainEffect) {
						obj.showIn((ChainEffect) instance, valueNode);
					}
					obj.unlinkChild(instance);
				}
				++i;
			}
			if (valueNode != null) {
				valueNode.addChild(obj, true);
			}
			for (int j = dataInputStream.readUnsignedByte(), k = 0; k < j; ++k) {
				final short widgetId = dataInputStream.readShort();
				final short childId = dataInputStream.readShort();
				final WidgetEffect transition = createTransition(dataInputStream.readUnsignedByte());
				if (transition != null) {
					transition.load(dataInputStream);
				}
				final Widget target = resolveChild(obj, widgetId, childId);
				if (target != null) {
					target.addAction(transition);
				}
			}
			dataInputStream.readInt();
		} catch (Exception ex) {
			Console.error(new StringBuffer().append("UI.loadScreen ").append(obj).toString(), ex);
		}
		return obj;
	}
	
	public static Menu2 loadScreen(final String s, final ValueNode valueNode) {
		final DataInputStream stream = new DataInputStream(ResourceCache.openResource(s));
		Menu2 menu2 = null;
		try {
			try {
				menu2 = readScreen(stream, valueNode);
			} catch (Exception ex) {
				Console.error(new StringBuffer().append("UI.loadScreen ").append(s).toString(), ex);
			}
		} finally {
			try {
				stream.close();
			} catch (Exception ex2) {}
		}
		return menu2;
	}
	
	public static Widget getWidgetByName(final String s) {
		return (Widget) UiLoader.widgetsByName.get(s);
	}
	
	public static Menu2 getCurrentScreen() {
		return getCanvas().getScreen().getCurrentPage();
	}
	
	public static Widget getWidgetById(final int n) {
		return (Widget) UiLoader.widgetsById.get(new Integer(n));
	}
	
	/**
	 * Searches the live screen stack, not the widgetsByName table filled at load.
	 */
	public static Widget findWidget(final String s) {
		return getCanvas().getScreen().findByName(s);
	}
	
	public static boolean isInitialized() {
		return UiLoader.canvas != null;
	}
	
	/**
	 * A path without a leading slash gets one. A loaded bundle replaces the whole table, while a
	 * missing bundle or an error keeps the previous table. initStrings sets an empty table before
	 * calling here, so this call does not re-enter initStrings.
	 */
	private static boolean loadStrings(final String s) {
		if (UiLoader.strings == null) {
			initStrings();
		}
		String path = s;
		if (s != null && !s.startsWith("/")) {
			path = new StringBuffer().append("/").append(s).toString();
		}
		try {
			final PropertyBundle propertyBundle = (PropertyBundle) ResourceCache.instance.getResourceDirect(path);
			if (propertyBundle != null) {
				UiLoader.strings = propertyBundle.getTable();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return UiLoader.strings != null;
	}
	
	public static void reset() {
		getModel().flushRemovals();
	}
	
	/**
	 * The next translate reloads the table through initStrings.
	 */
	public static final void clearStrings() {
		UiLoader.strings = null;
	}
	
	public static PopupBox getCurrentPopup() {
		return getCurrentScreen().findPopupBox();
	}
	
	/**
	 * A missing message bundle leaves the empty table in place, so keys come back untranslated and
	 * no reload is attempted.
	 */
	private static boolean initStrings() {
		UiLoader.locale = readLocale();
		UiLoader.strings = new Hashtable();
		loadStrings("/mesg.bprp");
		return UiLoader.strings != null;
	}
	
	/**
	 * An exception leaves the locale null, so the next call tries the property again.
	 */
	private static String readLocale() {
		if (UiLoader.locale == null) {
			try {
				UiLoader.locale = System.getProperty("microedition.locale");
			} catch (Exception ex) {}
		}
		return UiLoader.locale;
	}
	
	static {
		// Lookup tables start empty and are filled only by the load methods.
		model = new FrameDispatcher();
		UiLoader.ready = true;
		UiLoader.widgetsById = new Hashtable();
		UiLoader.imagesById = new Hashtable();
		UiLoader.widgetsByName = new Hashtable();
	}
}
