/*
 * Interactive widget that tracks focus, selection and enabled/active state, and turns presses,
 * pointer taps and property keys into named actions run through UiLoader.parseAction and
 * UiLoader.handleAction. When setListener installs an EventHandler, painting, commands and pointer
 * events go to it instead. Otherwise each state change rebuilds displayWidget, a copy of a
 * template widget chosen by state, which is painted in place of the children and kept in step with
 * this widget's label and named children. Focus moves through the InputDispatcher from getVisitor,
 * and focus requests made before one exists are replayed on attach.
 */
package unnamed;

import com.ea.engine.core.EventHandler;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class ActionWidget extends Widget {
	/**
	 * Template widget ids for each visual state, looked up with UiLoader.getWidgetById in
	 * updateDisplay; -1 means that state has no template and the children paint as usual.
	 */
	protected short focusImageIndex = -1;
	protected short selectImageIndex = -1;
	protected short focusSelectImageIndex = -1;
	protected short disabledImageIndex = -1;
	protected boolean enabled = true;
	protected boolean focused = false;
	/**
	 * Run through resolveText on events 30 and 31, without the ~ and ^ prefix handling that
	 * fireAction uses.
	 */
	private String focusActionName;
	private String blurActionName;
	protected String focusedName;
	protected String blurredName;
	protected boolean active = true;
	private boolean refreshPending = false;
	private String actionName;
	private int listenerId;
	/**
	 * When non-null, takes over painting, commands and pointer input, each call tagged with
	 * listenerId.
	 */
	private EventHandler interactionListener;
	protected boolean toggleable;
	/**
	 * When true, readFrom consumes a leading boolean into enabled before the superclass data, so
	 * the stream layout depends on this flag.
	 */
	protected boolean readsEnabledFlag = true;
	protected String label;
	protected TextWidget labelWidget;
	/**
	 * Detached copy of a state template built by updateDisplay; null when the current state has no
	 * template.
	 */
	protected ActionWidget displayWidget;
	private boolean selected = false;
	/**
	 * Set by InputDispatcher.setGuideTarget on the widget a guide step points at; the next press
	 * first runs "guideAction".
	 */
	protected boolean guideActionPending;

	public ActionWidget() {
		// Type 12 makes readProperties and readState read a template widget id ahead of the
		// superclass data.
		super(12);
	}
	
	public ActionWidget(String name) {
		super(name);
	}
	
	public ActionWidget(int type) {
		super(type);
	}

	public void applyBinding(boolean bound) {
		// Both flags follow the binding, and disabling also hands focus away through
		// invalidateAncestors.
		this.setEnabled(bound);
		this.setActive(bound);
	}

	@Override
	public boolean isContainer() {
		// The enabled flag decides whether pointer event 20 and onLayout treat this widget as
		// focusable.
		return this.enabled;
	}

	@Override
	protected void onChildAdded(Widget widget) {
		// Adding a child marks the widget focused and rebuilds the display for the focus template;
		// removing one clears focus the same way.
		this.focused = true;
		this.updateDisplay();
		if (this.displayWidget != null)
			this.displayWidget.onChildAdded(widget);
	}

	@Override
	protected void onChildRemoved(Widget widget) {
		this.focused = false;
		this.updateDisplay();
	}

	@Override
	protected void paintChildren(Graphics graphics) {
		// Paint precedence: the listener first, then the display copy when this widget has a
		// non-zero size, then the ordinary children.
		if (this.interactionListener != null) {
			try {
				this.interactionListener.paintLayer(this.listenerId, graphics , 0 , 0);
			} catch (Throwable error) {
				Console.warn(new StringBuffer().append("ActionWidget.interactionListener.paint").toString() , error);
			}
		} else if (this.displayWidget != null && this.width != 0 && this.height != 0) {
			// The copy is outside the layout, so it takes this widget's current bounds on every
			// paint.
			this.displayWidget.setBounds(this.x, this.y, this.width, this.height);
			this.displayWidget.paintChildren(graphics);
		} else {
			super.paintChildren(graphics);
		}
	}

	@Override
	public final boolean handleKeyEvent(byte eventType) {
		boolean returns = true;
		switch(eventType) {
		// Event 30 is focus gain and 31 focus loss; each runs its action, then notifies children
		// with false on gain and true on loss, and other events go to the superclass.
		case 30:
			this.focused = true;
			if (this.focusActionName != null)
				this.resolveText(this.focusActionName , false);
			this.notifyChildren(this , false);
			break;
		case 31:
			this.focused = false;
			if (this.blurActionName != null)
				this.resolveText(this.blurActionName , false);
			this.notifyChildren(this , true);
			break;
		default:
			returns = super.handleKeyEvent(eventType);
		}
		return returns;
	}

	@Override
	public boolean handleCommand(byte command , int eventFlags) {
		boolean returns = false;
		// A blocked widget consumes no command and runs no action.
		if (this.isBlocked())
			return false;
		if (this.interactionListener != null) {
			returns = this.interactionListener.handleKeyEvent(this.listenerId , command , eventFlags);
		} else if (this.active && eventFlags == 16 && command == 10) {
			returns = this.fireAction();
		}
		return returns;
	}

	@Override
	public boolean handlePointer(byte pointerEvent , int x , int y) {
		boolean returns = false;
		if (this.isBlocked())
			return false;
		if (this.interactionListener != null) {
			// make the coordinates relative to this widget
			Widget current = this;
			// Example: a pointer at (100, 80) on a widget at (20, 10) whose only ancestor sits at
			// (30, 30) reaches the listener as (50, 40).
			while (current != null) {
				x -= current.x;
				y -= current.y;
				current = current.parent;
			}
			returns = this.interactionListener.handleKeyCombo(this.listenerId , pointerEvent , x , y);
		} else if (this.active && pointerEvent == 21) {
			returns = this.fireAction();
			if (!returns)
				returns = super.handlePointer(pointerEvent , x , y);
		} else if (this.isContainer() && pointerEvent == 20) {
			ScrollPane scroll = UiLoader.findParentContainer(this);
			if (scroll != null)
				scroll.handlePointer(pointerEvent , x, y);
			this.onLayout();
			returns = true;
		} else {
			returns = super.handlePointer(pointerEvent , x , y);
		}
		return returns;
	}

	@Override
	public boolean fireAction() {
		try {
			// The toggle happens first, so the action already sees the new selection state.
			if (this.toggleable)
				this.setSelected(!this.selected);
			// The pending guide action runs once, ahead of this widget's own action.
			if (this.guideActionPending) {
				this.resolveText("guideAction" , false);
				this.guideActionPending = false;
			}
			// True only when an action name exists and ran without throwing; an exception is
			// logged and yields false.
			if (this.actionName != null) {
				this.resolveText(this.actionName , true);
				return true;
			}
		} catch (Exception exception) {
			Console.error(new StringBuffer().append("ActionWidget.processActionEvent ").append(this.actionName).toString() , exception);
		}
		return false;
	}

	protected final boolean getReadsEnabledFlag() {
		return this.readsEnabledFlag;
	}

	@Override
	public void readFrom(DataInputStream stream) throws IOException {
		// The flag is read before the superclass fields, matching the stream order.
		if (this.readsEnabledFlag)
			this.enabled = stream.readBoolean();
		super.readFrom(stream);
	}
	
	@Override
	public void readProperties(DataInputStream stream) throws IOException {
		// The template id is read even when no widget has it, keeping the stream aligned; a found
		// template is copied into this widget before the superclass reads the rest.
		if (this.type == 12) {
			short idx = stream.readShort();
			Widget widget = UiLoader.getWidgetById(idx);
			if (widget != null) {
				widget.copyTo(this);
			}
		}
		super.readProperties(stream);
	}
	
	@Override
	public void readState(DataInputStream stream) throws IOException {
		if (this.type == 12) {
			Widget widget = UiLoader.getWidgetById(stream.readShort());
			if (widget != null) {
				widget.copyTo(this);
			}
		}
		super.readState(stream);
	}
	
	@Override
	public final void onLayout() {
		// A widget that is not a container ignores the request.
		if (this.isContainer()) {
			InputDispatcher visitor = this.getVisitor();
			if (visitor != null) {
				visitor.setCurrent(this);
			} else {
				// With no dispatcher yet, the focus request is deferred and replayed on the next
				// onAttached.
				this.refreshPending = true;
			}
		}
	}
	
	@Override
	protected void onAttached(Widget widget) {
		super.onAttached(widget);
		// The deferred focus request replays after the superclass attach step, and the flag is
		// cleared once it has run.
		if (this.refreshPending) {
			this.onLayout();
			this.refreshPending = false;
		}
	}

	@Override
	public final boolean isInteractive() {
		return this.focused;
	}

	public final void setEnabled(boolean flag) {
		this.enabled = flag;
		// Only disabling touches focus; enabling leaves it where it is.
		if (!flag) {
			this.invalidateAncestors();
		}
	}

	private void invalidateAncestors() {
		// Nothing happens unless this widget is focused and a dispatcher exists; the dispatcher
		// tries updateFocus(true, null), then updateFocus(false, null) if focus is still here, and
		// clears the current widget if both leave it here.
		if (this.focused) {
			InputDispatcher visitor = this.getVisitor();
			if (visitor != null) {
				visitor.updateFocus(true , null);
				if (visitor.getCurrent() == this) {
					visitor.updateFocus(false , null);
					if (visitor.getCurrent() == this)
						visitor.setCurrent(null);
				}
			}
		}
	}

	public final void setActionName(String action) {
		this.actionName = action;
	}

	public final void setFocusActionName(String action) {
		// Both stored name fields receive the same value.
		this.focusActionName = action;
		this.focusedName = action;
	}

	public final void setBlurActionName(String action) {
		this.blurActionName = action;
		this.blurredName = action;
	}

	public final void setActive(boolean flag) {
		this.active = flag;
		// Rebuilds the display so the disabled template appears or disappears at once.
		this.updateDisplay();
	}

	public final boolean isActive() {
		return this.active;
	}

	@Override
	public void setVisible(boolean flag) {
		// Hiding first hands focus away and then applies the superclass change; showing only does
		// the latter.
		if (!flag) {
			this.invalidateAncestors();
		}
		super.setVisible(flag);
	}

	@Override
	public final boolean isActiveOnDisplay() {
		return super.isActiveOnDisplay() && this.active;
	}

	@Override
	public final void detach() {
		// Focus is handed away before the superclass detach runs.
		this.invalidateAncestors();
		super.detach();
	}

	public final void setListener(int id, EventHandler handler) {
		this.listenerId = id;
		this.interactionListener = handler;
	}

	@Override
	public String toString() {
		return new StringBuffer().append(super.toString()).append("^txt=").append(this.label).toString();
	}

	@Override
	public Object getAttribute(String attributeName) {
		// Attribute names come from fixed slots of WidgetNames.ATTRIBUTE_NAMES: slot 7 gives
		// focused and 4 selected as text, 12 the parsed action and 6 the label.
		if (WidgetNames.ATTRIBUTE_NAMES[7].equals(attributeName)) {
			return BooleanConstants.toText(this.focused);
		} else if (WidgetNames.ATTRIBUTE_NAMES[4].equals(attributeName))
			return BooleanConstants.toText(this.selected);
		else if (WidgetNames.ATTRIBUTE_NAMES[12].equals(attributeName)) {
			if (this.actionName == null) {
				return null;
			}
			// One leading ~ or ^ is stripped before parsing, so "~go" and "go" parse the same.
			return UiLoader.parseAction(this.actionName.startsWith("~") || this.actionName.startsWith("^")? this.actionName.substring(1) : this.actionName, this);
		} else if (WidgetNames.ATTRIBUTE_NAMES[6].equals(attributeName))
			return this.label;
		return super.getAttribute(attributeName);
	}

	@Override
	public boolean setAttribute(String attributeName , Object value) {
		boolean returns = true;
		// A null value clears only a label the widget has; one with none keeps the text that its
		// own name binds (a list row notified as a whole).
		if (value == null) {
			if (this.label != null)
				this.setLabel((String)null);
		} else if (value instanceof String) {
			this.setLabel((String)value);
		} else if (value instanceof Integer) {
			this.setLabel(((Integer) value).toString());
		} else if (value instanceof Long) {
			this.setLabel(((Long) value).toString());
		} else {
			returns = super.setAttribute(attributeName , value);
		}
		return returns;
	}

	public final TextWidget getLabelWidget() {
		// The first TextWidget child whose rawText passes the test is cached; while none matches,
		// the field stays null and the children are searched again on every call.
		if (this.labelWidget == null) {
			Widget widget = this.getFirstChild();
			while (widget != null) {
				if (widget != null && widget instanceof TextWidget) {
					TextWidget text = (TextWidget)widget;
					if("".equals(text.rawText)) {
						this.labelWidget = text;
						break;
					} 
				}
				widget = widget.nextSibling;
			}
		}
		return this.labelWidget;
	}

	public final String getLabel() {
		return this.label;
	}

	public void setLabel(String text) {
		// The text goes to the label child, marks this widget dirty and is passed to the display
		// copy so the template shows the same label.
		this.label = text;
		TextWidget labelWidget = this.getLabelWidget();
		if (labelWidget != null) {
			labelWidget.setText(text);
		}
		this.markDirty();
		if (this.displayWidget != null)
			this.displayWidget.setLabel(text);
	}

	protected final String resolveText(String dataText , boolean useAttribute) {
		// With useAttribute, a plain name targets findByType(7), a ~ prefix is stripped with no
		// target, and a ^ prefix targets findByType(30) and is stripped; for example "^ok" first
		// picks type 7, then swaps it for type 30 and becomes "ok". After the action runs, any
		// target found is detached.
		Widget target = null;
		String returns = dataText;
		if (useAttribute) {
			if (!returns.startsWith("~"))
				target = this.findByType(7);
			else
				returns = returns.substring(1);
			if (returns.startsWith("^")) {
				target = this.findByType(30);
				returns = returns.substring(1);
			}
		}
		UiLoader.handleAction(UiLoader.parseAction(returns , this));
		if (target != null)
			target.detach();
		return returns;
	}

	// picks the display template that matches the current state
	private void updateDisplay() {
		// State precedence: inactive, then focused and selected, then focused, then selected.
		// Example: active, focused and unselected picks focusImageIndex and names the copy
		// "displayFocus"; active, unfocused and unselected leaves -1, so the display is removed.
		short displayIndex = -1;
		String retainedName = null;
		if (!this.active) {
			displayIndex = this.disabledImageIndex;
			retainedName = "displayDisenabled";
		} else if (this.focused && this.selected) {
			displayIndex = this.focusSelectImageIndex;
			retainedName = "displayFocusSelect";
		} else if (this.focused) {
			displayIndex = this.focusImageIndex;
			retainedName = "displayFocus";
		} else if (this.selected) {
			displayIndex = this.selectImageIndex;
			retainedName = "displaySelect";
		}
		if (this.displayWidget != null) {
			// The old copy is unhooked from the parent before it is replaced or dropped.
			this.displayWidget.parent = null;
		}
		if (displayIndex == -1)
			this.displayWidget = null;
		else {
			// A fresh copy of the template is made each time and takes this widget's label and its
			// named children's data through unlinkChild. It shares this widget's parent pointer
			// without being added as a child.
			Widget image = UiLoader.getWidgetById(displayIndex);
			this.displayWidget = (ActionWidget)image.copyTo(null);
			this.displayWidget.name = retainedName;
			this.displayWidget.setLabel(this.label);
			this.displayWidget.unlinkChild(this);
			this.displayWidget.parent = this.parent;
		}
	}

	public void setSelected(boolean flag) {
		// Setting the same value does nothing, so there is no rebuild or repaint.
		if (this.selected != flag) {
			this.selected = flag;
			this.updateDisplay();
			this.markDirty();
		}
	}

	public final boolean isSelected() {
		return this.selected;
	}

	@Override
	public final boolean bindIfNamed(String path) {
		boolean returns = super.bindIfNamed(path);
		// After a rebind, the display copy is synced again with the children and marked dirty.
		if (this.displayWidget != null) {
			this.displayWidget.unlinkChild(this);
			this.displayWidget.markDirty();
		}
		return returns;
	}

	private void unlinkChild(Widget item) {
		// For each named child of item, the same-named widget under this one receives its data: an
		// ActionWidget recurses into the child and takes its label, and any other widget takes the
		// child's state through collectState and restoreState. Unnamed children and names not
		// found here are skipped.
		Widget child = item.getFirstChild();
		while (child != null) {
			if (child.hasName()) {
				Widget widget = ActionWidget.this.findByName(child.name);
				if (widget != null) {
					if (widget instanceof ActionWidget) {
						((ActionWidget)widget).unlinkChild(child);
						// and its word (an edit's value set by the code, not by a record)
						((ActionWidget)widget).setLabel(((ActionWidget)child).getLabel());
					} else {
						Vector array = null;
						array = child.collectState(array);
						widget.restoreState(array);
					}
				}
			}
			child = child.nextSibling;
		}
	}

	@Override
	public final boolean runProperty(int key) {
		// If the superclass handles the key, false is returned and no action fires; otherwise the
		// result is that of fireAction.
		if (this.isBlocked() || !this.active || super.runProperty(key))
			return false;
		return this.fireAction();
	}

	@Override
	public Widget copyTo(Widget destination) {
		ActionWidget widget = (ActionWidget)destination;
		// A null destination yields a new ActionWidget of the same type; label, selected,
		// readsEnabledFlag, guideActionPending and displayWidget are not set here, and the
		// listener object is shared by reference.
		if (widget == null)
			widget = new ActionWidget(this.type);
		super.copyTo(widget);
		widget.id = this.id;
		widget.focusImageIndex = this.focusImageIndex;
		widget.selectImageIndex = this.selectImageIndex;
		widget.focusSelectImageIndex = this.focusSelectImageIndex;
		widget.disabledImageIndex = this.disabledImageIndex;
		widget.enabled = this.enabled;
		widget.focused = this.focused;
		widget.focusActionName = this.focusActionName;
		widget.blurActionName = this.blurActionName;
		widget.focusedName = this.focusedName;
		widget.blurredName = this.blurredName;
		widget.active = this.active;
		widget.refreshPending = this.refreshPending;
		widget.actionName = this.actionName;
		widget.listenerId = this.listenerId;
		widget.interactionListener = this.interactionListener;
		widget.toggleable = this.toggleable;
		return widget;
	}
}
