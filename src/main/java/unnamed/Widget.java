package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class Widget implements WidgetNames {
	/** Stable identifier, -1 when unset. */
	public int id = -1;

	/** Visibility flag. */
	protected boolean visible = true;

	/** Bounding box. */
	public int x, y, width, height;

	/** Cached half-dimensions for centre-relative logic. */
	private int halfWidth;

	private int halfHeight;

	/** Event handler scripts, by event key. */
	private Hashtable properties = null;

	/** Child list pointers. */
	private Widget firstChild;

	private Widget lastChild;

	/** Sibling pointers. */
	public Widget nextSibling;

	public Widget prevSibling;

	/** Tree parent. */
	public Widget parent;

	/** Display name and owning value node. */
	public String name;

	public ValueNode owner;

	/** Layout dirty flag. */
	private boolean needsLayout = true;

	/** Set when this subtree has to be revisited by the input dispatcher. */
	private boolean boundsValid = true;

	/** Anchor-based positioning. */
	public Anchor anchor = Anchor.ALIGN_TOP_LEFT;

	/** Offset and size parameters; in mode 1 they are fractions scaled by 1024. */
	private short hOffset, hSize, vOffset, vSize;

	/** Offset and size kind codes. */
	private byte hOffsetMode = 1, vOffsetMode = 1, hSizeMode, hOffsetKind;

	private byte vSizeMode, vOffsetKind;

	/** Layout lock. */
	protected boolean locked = false;

	/** Set once the active action has been attached; suppresses painting. */
	private boolean hiddenByAncestor;

	/** Colour filled behind the widget before painting, -1 for none. */
	private int fillColor = -1;

	/** Named action effects. */
	private Hashtable actions;

	/** Active running action. */
	private WidgetEffect activeAction;

	/** Action pending flag. */
	private boolean actionPending;

	/** Subclass type id, -1 when created from a tag string. */
	public final int type;

	/** Tag name. */
	public final String tag;

	/** Hit test disabled flag. */
	private boolean hitTestOff = false;

	/** Companion widget detached along with this one. */
	public Widget owned;

	public boolean marked;

	public Widget() {
		this(0);
	}

	public Widget(int i) {
		type = i;
		if (i < TAG_NAMES.length) {
			tag = TAG_NAMES[i];
		} else {
			tag = null;
		}
	}

	public Widget(String tag) {
		this.tag = tag;
		type = -1;
	}

	/**
	 * Recursively finds the deepest child whose hit test accepts the point
	 * ({@code px}, {@code py}), starting at {@code sibling}; later siblings are
	 * tried first.
	 */
	private Widget hitChild(Widget sibling, int px, int py) {
		Widget r;
		if (sibling == null) {
			r = null;
		} else {
			// The later siblings are tried first because they are painted last and so lie on top.
			r = hitChild(sibling.nextSibling, px, py);
			if (r == null) {
				r = sibling.hitTest(px, py);
			}
		}
		return r;
	}

	/**
	 * Wraps a {@code byte[]} into a {@code ByteArrayInputStream}, closing it at
	 * once.
	 */
	protected static ByteArrayInputStream streamOf(byte bytes[]) {
		// Closing a ByteArrayInputStream has no effect, so the returned stream can still be read.
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		try {
			stream.close();
		} catch (Exception e) {
		}
		return stream;
	}

	/**
	 * Attempts to bind this widget's attribute from its owner's value node. A null
	 * value is only applied when {@code force} is set; a failed binding is logged.
	 */
	private void applyBinding(boolean force) {
		if (owner != null && hasName()) {
			Object value = owner.getValue(name);
			// A null value is passed on only when forced, which lets callers clear the bound
			// attribute.
			if ((value != null || force) && !setAttribute(ATTRIBUTE_NAMES[1], value)) {
				Console.error((new StringBuffer()).append(this).append(" processAttributeBindInstruction ").append(name)
						.toString());
			}
		}
	}

	/**
	 * Unlinks {@code widget} from this widget's sibling chain.
	 */
	private void unlinkChild(Widget widget) {
		// Both end pointers are moved before the sibling links are cut; this also handles a
		// single-child list.
		if (firstChild == widget) {
			firstChild = widget.nextSibling;
		}
		if (lastChild == widget) {
			lastChild = widget.prevSibling;
		}
		if (widget.prevSibling != null) {
			widget.prevSibling.nextSibling = widget.nextSibling;
		}
		if (widget.nextSibling != null) {
			widget.nextSibling.prevSibling = widget.prevSibling;
			widget.nextSibling = null;
		}
		widget.prevSibling = null;
	}

	/**
	 * Flags this widget and its ancestors for revisiting, stopping at the first
	 * ancestor that is already flagged.
	 */
	private void invalidateAncestors() {
		Widget widget = this;
		// The walk stops at the first ancestor that is already flagged, because its ancestors were
		// flagged along with it.
		do {
			widget.boundsValid = true;
			if (widget.parent == null) {
				break;
			}
			widget = (Widget) widget.parent;
		} while (!widget.boundsValid);
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public int getAbsoluteX() {
		return (parent != null ? parent.getAbsoluteX() : 0) + x;
	}

	public int getAbsoluteY() {
		return (parent != null ? parent.getAbsoluteY() : 0) + y;
	}

	public final boolean isVisible() {
		return visible;
	}

	/**
	 * Returns true if this widget has a non-null, non-empty name.
	 */
	public final boolean hasName() {
		return name != null && !"".equals(name);
	}

	public final boolean isValid() {
		return boundsValid;
	}

	public final ValueNode getOwner() {
		return owner;
	}

	/**
	 * Returns the first visible child of this widget, or null if none.
	 */
	public final Widget getFirstVisibleChild() {
		Widget widget;
		for (widget = firstChild; widget != null; widget = widget.nextSibling) {
			if (widget.visible) {
				return widget;
			}
		}

		widget = null;
		return widget;
	}

	/**
	 * Marks this widget as needing layout and propagates upward.
	 */
	public final void markDirty() {
		propagateDirty(this);
	}

	/**
	 * Resets the needs-layout flag to false.
	 */
	public final void markClean() {
		needsLayout = false;
	}

	/**
	 * Triggers layout from the given parent. Only applies if not locked.
	 */
	public final void applyLayout() {
		if (!locked) {
			layoutRelativeTo(parent);
		}
	}

	public final boolean isLocked() {
		return locked;
	}

	/**
	 * Reports this widget's whole area upward to the parent chain.
	 */
	public final void updateOwnBounds() {
		updateBounds(0, 0, width, height);
	}

	/**
	 * Binds this widget's attribute from its owner if it has a name. Returns
	 * true if a binding was attempted.
	 */
	public final boolean bind() {
		boolean bound = false;
		if (owner != null && hasName()) {
			applyBinding(false);
			propagateDirty(this);
			bound = true;
		}
		return bound;
	}

	/**
	 * Locks this widget's layout so it won't be laid out.
	 */
	public final void lock() {
		locked = true;
	}

	public final boolean isBlocked() {
		Widget widget = this;
		while (!widget.hiddenByAncestor) {
			if (widget.parent == null) {
				return false;
			}
			widget = widget.parent;
		}
		return widget.hiddenByAncestor;
	}

	/**
	 * Returns the deepest widget in the subtree whose bounds contain the point
	 * ({@code px}, {@code py}), this widget if no deeper hit is found, or null if
	 * the point is outside or the widget is hidden or not hit-testable.
	 */
	public final Widget pickWidget(int px, int py, int rx, int ry, int rw, int rh) {
		Widget result = this;

		if (!visible || hitTestOff || px < rx || py < ry || px >= rx + rw || py >= ry + rh) {
			result = null;
		} else {
			// Children are tested in this widget's coordinate space, so the point is shifted by
			// its origin.
			Widget widget = hitChild(firstChild, px - x, py - y);
			if (widget != null) {
				result = widget;
			}
		}

		return result;
	}

	/**
	 * Finds the widget closest to {@code ref} in the direction given by
	 * {@code align}, keeping {@code best} unless a closer candidate is found.
	 * Walks the tree forward or backward through the child lists, optionally
	 * descending into children and climbing to the parent.
	 */
	public final Widget findNearest(Widget from, Widget ref, Widget best, boolean forward, Anchor align,
			boolean checkSelf, boolean checkChildren, boolean checkParent) {
		boolean visibleNow = isEffectivelyVisible();
		Widget found = best;

		// A widget is a candidate only when it is a visible, non-interactive container other than
		// the start widget; every other widget is searched through its children.
		if (!checkSelf || from == this || isInteractive() || !isContainer() || !visibleNow) {
			if (checkChildren && visibleNow) {
				Widget start;
				if (forward) {
					start = firstChild;
				} else {
					start = lastChild;
				}

				if (start != null) {
					found = start.findNearest(from, ref, best, forward, align, true, true, false);

					// Without a reference or a direction, the first candidate found in tree order
					// wins at once.
					if ((ref == null || align == null) && found != null) {
						return found;
					}
				} else {
					found = best;
				}
			} else {
				found = best;
			}
		} else if (ref == null || align == null) {
			return this;
		} else {
			boolean better = false;
			if (ref != null && align != null) {
				// Distances are measured centre to centre in absolute coordinates, using the
				// cached half sizes.
				int refX = ref.getAbsoluteX() + ref.halfWidth;
				int refY = ref.getAbsoluteY() + ref.halfHeight;

				int dx = getAbsoluteX() + halfWidth - refX;
				int dy = getAbsoluteY() + halfHeight - refY;

				if (best == null) {
					// The first candidate only has to lie on the requested side of the reference;
					// a zero offset on that axis never counts.
					if (align.isTop() || align.isBottom()) {
						if (dy != 0) {
							if (align.isBottom() && dy > 0 || align.isTop() && dy < 0) {
								better = true;
							}
						}
					} else if (dx != 0) {
						if (align.isRight() && dx > 0 || align.isLeft() && dx < 0) {
							better = true;
						}
					}
				} else {
					int bestDx = best.getAbsoluteX() + best.halfWidth - refX;
					int bestDy = best.getAbsoluteY() + best.halfHeight - refY;

					if (align.isTop() || align.isBottom()) {
						// A later candidate must be no farther on either axis and strictly closer
						// in summed distance, so ties keep the earlier one.
						if (Math.abs(dy) <= Math.abs(bestDy) && dy != 0 && (align.isBottom() && dy > 0
								|| align.isTop() && dy < 0) && Math.abs(dx) <= Math.abs(bestDx)
								&& Math.abs(dx) + Math.abs(dy) < Math.abs(bestDx) + Math.abs(bestDy)) {
							better = true;
						}
					} else if (Math.abs(dx) <= Math.abs(bestDx) && dx != 0
							&& (align.isRight() && dx > 0 || align.isLeft() && dx < 0) && Math.abs(dy) <= Math.abs(bestDy)
							&& Math.abs(dx) + Math.abs(dy) < Math.abs(bestDx) + Math.abs(bestDy)) {
						better = true;
					}
				}
			}

			if (better) {
				found = this;
			} else {
				found = best;
			}
		}

		// The search stops on getting back to the start widget, which keeps the sibling and parent
		// walk from looping.
		if (from == this) {
			return found;
		}

		Widget other;
		if (forward) {
			other = nextSibling;
		} else {
			other = prevSibling;
		}

		if (other != null) {
			found = other.findNearest(from, ref, found, forward, align, true, true, false);
			if (found != null) {
				return found;
			}
		}

		if (checkParent && parent != null && visibleNow) {
			// Climbing to the parent skips its children, because this subtree has already been
			// searched.
			found = parent.findNearest(from, ref, found, forward, align, true, false, true);
		}

		return found;
	}

	/**
	 * Inserts {@code child} into this widget's child list. If {@code before} is
	 * null, appends to the end; otherwise the {@code after} flag places the child
	 * after or before {@code before}. Does nothing if {@code before} belongs to
	 * another parent.
	 */
	public final Widget insertChild(Widget child, Widget before, boolean after) {
		Widget thisWidget = this;
		// A reference sibling under another parent leaves the tree unchanged and returns silently.
		if (before != null && before.parent != this) {
			return thisWidget;
		}

		// A child is detached first so that it is never linked into two sibling chains at once.
		if (child.parent != null) {
			child.detach();
		}

		child.parent = thisWidget;

		if (lastChild == null) {
			firstChild = child;
			lastChild = child;
		} else {
			// A null reference sibling means append after the current last child.
			if (before == null) {
				before = lastChild;
				after = true;
			}

			if (after) {
				Widget next = before.nextSibling;
				before.nextSibling = child;
				child.prevSibling = before;
				child.nextSibling = next;

				if (next != null) {
					next.prevSibling = child;
				} else {
					lastChild = child;
				}
			} else {
				Widget prev = before.prevSibling;
				before.prevSibling = child;
				child.prevSibling = prev;
				child.nextSibling = before;

				if (prev != null) {
					prev.nextSibling = child;
				} else {
					firstChild = child;
				}
			}
		}

		propagateDirty(thisWidget);
		// The parent hook runs before the child's hook, and both run after the links are complete.
		thisWidget.onParentChanged(child);
		child.onAttached(thisWidget);
		return thisWidget;
	}

	/**
	 * Returns the value of the named attribute.
	 */
	public Object getAttribute(String key) {
		Object value = null;

		if (ATTRIBUTE_NAMES[0].equals(key)) {
			value = new Integer(id);
		} else if (ATTRIBUTE_NAMES[1].equals(key)) {
			value = name;
		} else if (ATTRIBUTE_NAMES[9].equals(key)) {
			value = owner;
		} else if (ATTRIBUTE_NAMES[10].equals(key)) {
			InputDispatcher dispatcher = getVisitor();
			if (dispatcher != null) {
				value = dispatcher.getCurrent();
			}
		}

		return value;
	}

	/**
	 * Serialises this widget's mutable state into a vector for push/pop.
	 */
	public Vector collectState(Vector vector) {
		if (vector == null) {
			vector = new Vector();
		}
		vector.addElement(BooleanConstants.toBoxed(visible));
		return vector;
	}

	/**
	 * Sets the bounding box and propagates layout to children. After updating the
	 * box, notifies all children via {@link #applyLayout()}.
	 */
	public void setBounds(int l, int t, int r, int b) {
		Console.debug((new StringBuffer()).append("setBounds ").append(this).append(" ").append(l).append(" ").append(t)
				.append(" ").append(r).append(" ").append(b).toString());

		if (needsLayout || x != l || y != t || width != r || height != b) {
			x = l;
			y = t;
			width = r;
			height = b;
			halfWidth = r / 2;
			halfHeight = b / 2;
			layoutChildren();
		}
	}

	/**
	 * Associates a handler key with this widget.
	 */
	public final void setProperty(int i, String handlerName) {
		if (properties == null) {
			properties = new Hashtable(1);
		}
		properties.put(new Integer(i), handlerName);
		invalidateAncestors();
	}

	/**
	 * Enqueues the widgets of this subtree that have event handlers with the
	 * input dispatcher.
	 */
	public void visit(InputDispatcher dispatcher, boolean flag) {
		if (flag || boundsValid) {

			boolean hasHandlers = properties != null;
			// A widget is queued only for this dispatcher or when no dispatcher owns its tree.
			if (hasHandlers && (getVisitor() == dispatcher || getVisitor() == null)) {
				dispatcher.enqueue(this);
			}

			for (Widget component = firstChild; component != null; component = component.nextSibling) {
				component.visit(dispatcher, flag);
			}

			// The flag is cleared after the visit, so a later visit without flag skips the subtree
			// until setProperty flags it again.
			boundsValid = false;
		}
	}

	/**
	 * Stores a named action.
	 */
	public final void addAction(WidgetEffect effect) {
		if (actions == null) {
			actions = new Hashtable();
		}
		actions.put(effect.getName(), effect);
	}

	/**
	 * Notified when a child is added. Subclasses override to react.
	 */
	protected void onChildAdded(Widget component) {
	}

	/**
	 * Paints each child widget in order.
	 */
	protected void paintChildren(Graphics graphics) {
		Widget component = firstChild;
		do {
			if (component == null) {
				break;
			}
			component.paint(graphics);
			component = component.nextSibling;
		} while (true);
	}

	/**
	 * Reads this widget's runtime state from a DataInputStream.
	 */
	public void readFrom(DataInputStream stream) throws IOException {
		// The id is a signed short here, whereas readState reads it as an unsigned byte.
		id = stream.readShort();

		// Read name string if flagged
		boolean hasName = stream.readBoolean();
		if (hasName) {
			name = stream.readUTF();
		} else {
			name = null;
		}

		// Skip reserved bytes
		int size = stream.readUnsignedByte();
		// The reserved bytes are read with a single read call and are discarded.
		byte[] reserved = new byte[size];
		stream.readFully(reserved);

		// Read and recursively deserialise child widgets
		int childCount = stream.readUnsignedByte();
		for (int i = 0; i < childCount; i++) {
			int childType = stream.readUnsignedByte();
			// Each child begins with a type byte used to create it and then holds only its layout
			// properties.
			Widget child = UiLoader.createWidget(childType);
			child.readProperties(stream);
			addChild(child);
		}
	}

	/**
	 * Tests whether this widget is a container (non-leaf).
	 */
	public boolean isContainer() {
		return false;
	}

	/**
	 * Dispatches a key event. Returns true if handled.
	 */
	public boolean handleKeyEvent(byte keycode) {
		return false;
	}

	/**
	 * Dispatches a soft key event. Returns true if handled.
	 */
	public boolean handleCommand(byte command, int value) {
		return false;
	}

	/**
	 * Dispatches a pointer event. Returns true if handled.
	 */
	public boolean handlePointer(byte eventtype, int x, int y) {
		return parent != null ? parent.handlePointer(eventtype, x, y) : false;
	}

	/**
	 * Dispatches an event by type and target node. Returns true if handled.
	 */
	public boolean handleEvent(byte eventtype, ValueNode node, Cursor2 cursor2) {
		return false;
	}

	/**
	 * Returns true if this widget has a handler for the given event type.
	 */
	public final boolean hasProperty(int i, byte eventType) {
		boolean flag = false;
		switch (eventType) {
			case 10: // '\n'
				// This throws NullPointerException when no handlers were ever set; hasEventMask
				// checks for that case.
				flag = properties.containsKey(new Integer(i));
				break;
		}
		return flag;
	}

	/**
	 * Sets an attribute by name.
	 */
	public boolean setAttribute(String key, Object value) {
		boolean flag = false;
		if (value != null) {
			if (value instanceof Boolean) {
				setVisible(((Boolean) value).booleanValue());
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Associates this widget with its owning value node.
	 */
	public void setOwnerContainer(ValueNode node) {
		owner = node;
	}

	/**
	 * Notified on the parent after a child has been inserted.
	 */
	protected void onParentChanged(Widget component) {
	}

	/**
	 * Notifies all descendants when a child is added or removed.
	 */
	protected void notifyChildren(Widget component, boolean flag) {
		if (flag) {
			onChildRemoved(component);
		} else {
			onChildAdded(component);
		}
		for (Widget child = firstChild; child != null; child = child.nextSibling) {
			child.notifyChildren(component, flag);
		}
	}

	/**
	 * Searches this widget and its subtree for a widget by name.
	 */
	public Widget findByName(String s) {
		Widget component = this;
		if (name != null && name.equals(s)) {
			return component;
		}
		component = firstChild;
		do {
			if (component == null) {
				break;
			}
			Widget match = component.findByName(s);
			if (match != null) {
				return match;
			}
			component = component.nextSibling;
		} while (true);
		return null;
	}

	/**
	 * Sets the size and relays out children if the size changed. Cached half
	 * values are updated for hitTest calculations.
	 */
	public final void setSize(int i, int j) {
		if (width != i || height != j) {
			width = i;
			height = j;
			halfWidth = i / 2;
			halfHeight = j / 2;
			layoutChildren();
		}
	}

	/**
	 * Propagates a bounds update upward toward the root.
	 */
	protected void updateBounds(int l, int t, int r, int b) {
		if (parent != null) {
			parent.updateBounds(x + l, y + t, r, b);
		}
	}

	/**
	 * Notified when a child is removed. Subclasses override to react.
	 */
	protected void onChildRemoved(Widget component) {
	}

	/**
	 * Positions this widget inside {@code parentWidget} for the given size, using
	 * the layout parameters and anchor.
	 */
	public final void layoutWithSize(Widget parentWidget, int w, int h) {
		int top = 0;
		int left;
		if (hOffsetMode == 1) {
			switch (hSizeMode) {
				case 0:
					left = hOffset;
					break;
				case 1:
					left = hOffset * parentWidget.getWidth() >> 10;
					break;
				default:
					left = 0;
					break;
			}
			int right;
			switch (hOffsetKind) {
				case 0:
					right = hSize;
					break;
				case 1:
					right = hSize * parentWidget.getWidth() >> 10;
					break;
				default:
					right = 0;
					break;
			}
			int total = right + left;
			if (total != 0) {
				// Share the free space in proportion to the margins
				left += (parentWidget.getWidth() - w - total) * left / total;
				// A widget wider than the parent makes the shift negative, so left is clamped to
				// the parent's edge.
				if (left < 0) {
					left = 0;
				}
			}
		} else if (hOffsetMode == 0) {
			left = anchor.computeX(parentWidget.getWidth(), w);
			int offset;
			switch (hSizeMode) {
				case 0:
					offset = hOffset;
					break;
				case 1:
					offset = hOffset * parentWidget.getWidth() >> 10;
					break;
				default:
					offset = 0;
					break;
			}
			if (!anchor.isLeft() && !anchor.isHCenter()) {
				if (anchor.isRight()) {
					left -= offset;
				}
			} else {
				left = offset + left;
			}
		} else {
			left = 0;
		}
		int vertical;
		if (vOffsetMode == 1) {
			switch (vSizeMode) {
				case 0:
					vertical = vOffset;
					break;
				case 1:
					vertical = vOffset * parentWidget.getHeight() >> 10;
					break;
				default:
					vertical = 0;
					break;
			}
			int bottom;
			switch (vOffsetKind) {
				case 0:
					bottom = vSize;
					break;
				case 1:
					bottom = vSize * parentWidget.getHeight() >> 10;
					break;
				default:
					bottom = 0;
					break;
			}
			int total = bottom + vertical;
			if (total != 0) {
				// This uses the height field directly rather than getHeight(), so a subclass
				// override of getHeight() is bypassed here.
				vertical += (parentWidget.height - h - total) * vertical / total;
				// A negative result leaves top at 0 instead of clamping, which has the same effect
				// as the horizontal clamp.
				if (vertical >= 0) {
					top = vertical;
				}
			} else {
				top = vertical;
			}
		} else if (vOffsetMode == 0) {
			vertical = anchor.computeY(parentWidget.getHeight(), h);
			switch (vSizeMode) {
				case 0:
					top = vOffset;
					break;
				case 1:
					top = vOffset * parentWidget.getHeight() >> 10;
					break;
				default:
					break;
			}
			if (anchor.isTop() || anchor.isVCenter()) {
				top += vertical;
			} else if (anchor.isBottom()) {
				// Bottom-anchored widgets move up by the offset, mirroring the right-anchored
				// case.
				top = vertical - top;
			} else {
				top = vertical;
			}
		}
		setBounds(left, top, w, h);
	}

	/**
	 * Moves {@code child} so that it directly follows {@code target}. Both must
	 * be children of this widget.
	 */
	public final void moveChildAfter(Widget child, Widget target, boolean flag) {
		if (child != null && target != null && child.parent == this && target.parent == this
				&& target.nextSibling != child) {
			unlinkChild(child);
			Widget next = target.nextSibling;
			target.nextSibling = child;
			child.prevSibling = target;
			child.nextSibling = next;
			if (next != null) {
				next.prevSibling = child;
			} else {
				lastChild = child;
			}
			propagateDirty(this);
		}
	}

	/**
	 * Paints this widget unless it is hidden or an action is running on it.
	 */
	public void paint(Graphics g) {
		if (visible && !actionPending && !hiddenByAncestor) {
			paintClipped(g);
		}
	}

	/**
	 * Reads this widget's incremental state from a DataInputStream.
	 */
	public void readState(DataInputStream stream) throws IOException {
		id = stream.readUnsignedByte();

		// Read name if flagged
		boolean hasName = stream.readBoolean();
		if (hasName) {
			name = stream.readUTF();
		} else {
			name = null;
		}

		// Skip reserved bytes
		int size = stream.readUnsignedByte();
		byte[] reserved = new byte[size];
		stream.readFully(reserved);

		// Read layout properties
		anchor = Anchor.fromFlags(stream.readByte());

		hOffsetMode = stream.readByte();
		hSizeMode = stream.readByte();
		hOffset = stream.readShort();
		hOffsetKind = stream.readByte();

		hSize = stream.readShort();
		vOffsetMode = stream.readByte();
		vSizeMode = stream.readByte();
		vOffset = stream.readShort();

		vOffsetKind = stream.readByte();
		vSize = stream.readShort();

		// Read properties (event handlers, flags)
		int propCount = stream.readByte();
		for (int i = 0; i < propCount; i++) {
			int eventType = stream.readInt();
			String handlerName = stream.readUTF();
			setProperty(eventType, handlerName);
		}

		byte val = stream.readByte();
		// Only bit 0 of the flags byte is used, for visibility.
		visible = (val & 1) == 1;
	}

	/**
	 * Restores visible state from a previously pushed state vector.
	 */
	public void restoreState(Vector vector) {
		// States are consumed from the front, in the order collectState appended them.
		Boolean flag = (Boolean) vector.elementAt(0);
		vector.removeElementAt(0);
		setVisible(flag.booleanValue());
	}

	/**
	 * Tests whether this widget handles user input.
	 */
	public boolean isInteractive() {
		return false;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * Sets position.
	 */
	public final void setPosition(int l, int t) {
		if (x != l || y != t) {
			x = l;
			y = t;
		}
	}

	/**
	 * Called when this widget is added to a parent.
	 */
	protected void onAttached(Widget component) {
	}

	/**
	 * Paints this widget within its bounds if they intersect the current clip,
	 * then restores the translation and clip.
	 */
	public final void paintClipped(Graphics g) {
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		// An empty box skips the clip test and still paints; otherwise it paints only when its box
		// meets the current clip.
		if (width <= 0 || height <= 0 || clipX + clipWidth > x && clipX < x + width && clipY + clipHeight > y
				&& clipY < y + height) {
			g.translate(x, y);
			if (fillColor != -1) {
				g.setColor(fillColor);
				g.fillRect(0, 0, width, height);
			}
			// setClip narrows the clip; replaceClip below puts the saved one back.
			g.setClip(0, 0, width, height);
			paintChildren(g);
			// The translation is undone and the saved clip restored so that siblings paint in the
			// parent's space.
			g.translate(-x, -y);
			g.replaceClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Reads layout and property data from a DataInputStream.
	 */
	public void readProperties(DataInputStream stream) throws IOException {
		// Read name if flagged
		boolean hasName = stream.readBoolean();
		if (hasName) {
			name = stream.readUTF();
		} else {
			name = null;
		}

		// Skip reserved bytes
		int size = stream.readUnsignedByte();
		byte[] reserved = new byte[size];
		stream.readFully(reserved);

		// Read layout properties
		anchor = Anchor.fromFlags(stream.readByte());

		hOffsetMode = stream.readByte();
		hSizeMode = stream.readByte();
		hOffset = stream.readShort();
		hOffsetKind = stream.readByte();

		hSize = stream.readShort();
		vOffsetMode = stream.readByte();
		vSizeMode = stream.readByte();
		vOffset = stream.readShort();

		vOffsetKind = stream.readByte();
		vSize = stream.readShort();
	}

	/**
	 * Tests whether this widget has a handler for the given event type
	 * byte.
	 */
	public final boolean hasEventMask(byte eventType) {
		boolean flag = false;
		switch (eventType) {
			case 10: // '\n'
				flag = properties != null;
				break;
		}
		return flag;
	}

	/**
	 * Executes the handler associated with the given property key.
	 */
	public boolean runProperty(int i) {
		if (properties != null) {
			String actionScript = (String) properties.get(new Integer(i));
			if (actionScript != null) {
				UiLoader.handleAction(UiLoader.parseAction(actionScript, this));
			}
		}
		// This always reports the event as unhandled, even after running a script.
		return false;
	}

	/**
	 * Appends {@code child} to the end of this widget's child list.
	 * No-op if child is null, child's parent is not this widget, or child is
	 * already the last child.
	 */
	public void appendChild(Widget child) {
		if (child != null && child.parent == this && lastChild != child) {
			unlinkChild(child);
			// lastChild cannot be null here because the child belongs to this widget and is not
			// the last.
			lastChild.nextSibling = child;
			child.prevSibling = lastChild;
			lastChild = child;
			propagateDirty(this);
		}
	}

	public int getHeight() {
		return height;
	}


	/**
	 * Default hit test via bounding box. Subclasses override for precise shapes.
	 */
	public Widget hitTest(int px, int py) {
		return pickWidget(px, py, x, y, width, height);
	}

	/**
	 * Deep-copies this widget and its subtree into a target instance.
	 * If null, a new instance is created.
	 */
	public Widget copyTo(Widget target) {
		if (target == null) {
			if (type != -1) {
				target = new Widget(type);
			} else {
				target = new Widget(tag);
			}
		}
		target.name = name;
		target.visible = visible;
		target.anchor = anchor;
		target.hOffsetMode = hOffsetMode;
		target.vOffsetMode = vOffsetMode;
		target.hSizeMode = hSizeMode;
		target.hOffset = hOffset;
		target.vSizeMode = vSizeMode;
		target.vOffset = vOffset;
		target.hOffsetKind = hOffsetKind;
		target.hSize = hSize;
		target.vOffsetKind = vOffsetKind;
		target.vSize = vSize;
		// Actions and handlers are shared with the copy, not duplicated.
		target.actions = actions;
		target.properties = properties;
		for (Widget child = firstChild; child != null; child = child.nextSibling) {
			// The copies of the children are always plain Widget instances whatever the source
			// subclass, unless a subclass overrides copyTo.
			target.addChild(child.copyTo((Widget) null));
		}
		return target;
	}

	/**
	 * Sets visibility and propagates dirty upward.
	 */
	public void setVisible(boolean flag) {
		visible = flag;
		propagateDirty(this);
	}

	/**
	 * Advances this widget's current action. Returns true if the action completed.
	 */
	public final boolean dispatchAction(Graphics g) {
		boolean done = true;
		// An effect whose widget left the shown pages before it was laid out ends unrun.
		if (needsLayout && actionPending && !isEffectivelyVisible()) {
			actionPending = false;
			hiddenByAncestor = false;
			activeAction = null;
			return true;
		}
		// Nothing runs while a layout is pending, so the effect sees final bounds.
		if (needsLayout || !actionPending || activeAction == null) {
			return false;
		}
		if (!hiddenByAncestor) {
			// The effect is attached only once, on the first frame; the flag also stops paint()
			// while it runs.
			hiddenByAncestor = true;
			activeAction.attach(this);
		}
		// On completion every flag is cleared, so painting resumes and a new action can start.
		if (activeAction.update(g)) {
			actionPending = false;
			hiddenByAncestor = false;
			activeAction = null;
		} else {
			done = false;
		}
		return done;
	}

	/**
	 * Appends a child widget to this widget's child list.
	 */
	public Widget addChild(Widget component) {
		return insertChild(component, lastChild, true);
	}

	public boolean isEffectivelyVisible() {
		// A root widget never counts as visible; only widgets under an ancestor chain can be
		// visible.
		return visible ? parent != null ? parent.isEffectivelyVisible() : false : visible;
	}

	/**
	 * Recursively lays out all children relative to this widget.
	 */
	public void layoutChildren() {
		needsLayout = false;
		for (Widget component = firstChild; component != null; component = component.nextSibling) {
			component.applyLayout();
		}
	}

	/**
	 * Binds this widget's attribute from its owner if its name matches
	 * {@code s} (or {@code s} is null), then propagates dirty upward.
	 */
	public boolean bindIfNamed(String s) {
		boolean flag = true;
		if (owner == null || !hasName() || s != null && !s.equals(name)) {
			flag = false;
		} else {
			// An explicit bind always applies the value, even when it is null.
			applyBinding(true);
			propagateDirty(this);
		}
		return flag;
	}

	public boolean isOnDisplay() {
		return parent != null ? parent.isOnDisplay() : false;
	}

	/**
	 * Walks up the ancestor chain, starting at this widget, and returns the first
	 * widget of the given type, or null if none is found.
	 */
	public final Widget findByType(int i) {
		Widget component = this;
		// The search starts at this widget, so a widget of the matching type returns itself.
		for (; component.type != i; component = component.parent) {
			if (component.parent == null) {
				component = null;
				break;
			}
		}
		return component;
	}

	/**
	 * Marks this widget as needing layout and propagates upward.
	 */
	protected void propagateDirty(Widget component) {
		needsLayout = true;
		// The walk upward stops at a dirty parent, which relies on every dirty widget's ancestors
		// already being dirty.
		if (parent != null && !parent.needsLayout) {
			parent.propagateDirty(component);
		}
	}

	/**
	 * Sets visibility without propagating.
	 */
	public final void setVisibleRaw(boolean flag) {
		visible = flag;
	}

	public boolean isActiveOnDisplay() {
		return parent != null ? parent.isActiveOnDisplay() : isOnDisplay();
	}

	/**
	 * Computes the union of this widget's and all descendants' bounding boxes.
	 * Returns an int[4] of {x, y, w, h} and sets the widget's size.
	 * Locks this widget to prevent further layout changes.
	 */
	public int[] computeBounds() {
		// Locking keeps later layout passes from overriding the measured size.
		locked = true;
		int bounds[] = { 0, 0, 0, 0 };
		for (Widget child = firstChild; child != null; child = child.nextSibling) {
			int cb[] = child.computeBounds();
			GeometryUtil.union(bounds, cb);
		}
		// Only the size comes from the union, while the position stays at this widget's own
		// origin.
		bounds[0] = x;
		bounds[1] = y;
		setSize(bounds[2], bounds[3]);
		return bounds;
	}

	/**
	 * Detaches this widget from its parent, updating sibling pointers and
	 * propagating dirty state. Also detaches any owned widget.
	 */
	public void detach() {
		if (parent != null) {
			if (parent.firstChild == this) {
				parent.firstChild = nextSibling;
			}
			if (parent.lastChild == this) {
				parent.lastChild = prevSibling;
			}
			if (prevSibling != null) {
				prevSibling.nextSibling = nextSibling;
			}
			if (nextSibling != null) {
				nextSibling.prevSibling = prevSibling;
				nextSibling = null;
			}
			prevSibling = null;
			Widget oldParent = parent;
			parent = null;
			// Dirty state goes to the old parent only after the links are cleared, so its next
			// layout no longer sees this widget.
			oldParent.propagateDirty(oldParent);
			oldParent.onRemoved(this);
			onDetached(oldParent);
			// The companion widget is detached as well and the reference is dropped.
			if (owned != null) {
				owned.detach();
				owned = null;
			}
		}
	}

	/**
	 * Disables hit testing for this widget; the flag is not consulted.
	 */
	public final void disableHitTest(boolean flag) {
		// The argument is ignored, so hit testing can only be turned off.
		hitTestOff = true;
	}

	/**
	 * Called when a child widget is removed from this widget's child list.
	 * Subclasses override to react.
	 */
	protected void onRemoved(Widget component) {
	}

	/**
	 * Recursively searches this widget and its subtree for the first widget with
	 * the given id. Returns null if not found.
	 */
	public final Widget findById(int i) {
		Widget component = this;
		// An id of -1 means unset and never matches, even when -1 is the id searched for.
		if (id != -1 && id == i) {
			return component;
		}
		component = firstChild;
		do {
			if (component == null) {
				break;
			}
			Widget match = component.findById(i);
			if (match != null) {
				return match;
			}
			component = component.nextSibling;
		} while (true);
		return null;
	}

	/**
	 * Hook for subclasses; does nothing here.
	 */
	public void onLayout() {
	}

	/**
	 * Notifies the parent that this widget has changed. Propagates to root.
	 */
	public void notifyParent(Widget component) {
		if (parent != null) {
			parent.notifyParent(this);
		}
	}

	public final Widget findEnabledById(int i) {
		Widget component = this;
		// Below the top level it searches with findById, so a match under this widget is returned
		// whatever its visibility.
		if (id == -1 || id != i || !isEffectivelyVisible()) {
			for (component = firstChild; component != null; component = component.nextSibling) {
				Widget match = component.findById(i);
				if (match != null) {
					return match;
				}
			}

			component = null;
		}
		return component;
	}

	/**
	 * Starts a named action effect.
	 */
	public final WidgetEffect activateAction(String s) {
		WidgetEffect effect;

		if (actions != null) {
			effect = (WidgetEffect) actions.get(s);
			if (effect == null) {
				effect = null;
			} else {
				// Actions whose names contain "exit" clear the pending layout so that they are not
				// held up by dispatchAction.
				if (s.indexOf("exit") != -1) {
					needsLayout = false;
				}
				UiLoader.getCanvas().registerAnimation(this);
				// The flags are reset so that the effect attaches again on the next dispatch, even
				// if an earlier run was cut short.
				hiddenByAncestor = false;
				actionPending = true;
				activeAction = effect;
			}
		} else {
			effect = null;
		}

		return effect;
	}

	/**
	 * Positions and sizes this widget relative to the given parent.
	 * Computes the size first, then the position, from the layout parameters
	 * and anchor. Subclasses may override for custom layout behaviour.
	 */
	public void layoutRelativeTo(Widget parentWidget) {
		// Size is computed first because the anchor-based position below depends on it; mode 1
		// derives width from both margins, mode 0 from hSize alone.
		int size[] = new int[2];
		int parentWidth = parentWidget.getWidth();
		if (hOffsetMode == 1) {
			int start = 0;
			switch (hSizeMode) {
				case 0: // '\0'
					start = hOffset;
					break;

				case 1: // '\001'
					// Mode 1 values are fractions of the parent scaled by 1024, so hOffset 256
					// with a parent 200 wide gives 256*200>>10 = 50.
					start = (hOffset * parentWidth) >> 10;
					break;
			}
			int end = 0;
			switch (hOffsetKind) {
				case 0: // '\0'
					// In mode 1 hSize is the right margin, so the width is what lies between the
					// two margins; for example a parent of 200 with margins 10 and 30 gives a
					// width of 160.
					end = parentWidth - hSize;
					break;

				case 1: // '\001'
					end = parentWidth - ((hSize * parentWidth) >> 10);
					break;
			}
			// A margin pair wider than the parent gives a negative width here; nothing clamps it.
			size[0] = end - start;
		} else if (hOffsetMode == 0) {
			switch (hOffsetKind) {
				case 0: // '\0'
					size[0] = hSize;
					break;

				case 1: // '\001'
					size[0] = (hSize * parentWidth) >> 10;
					break;
			}
		}
		if (vOffsetMode == 1) {
			int top = 0;
			switch (vSizeMode) {
				case 0: // '\0'
					top = vOffset;
					break;

				case 1: // '\001'
					top = (vOffset * parentWidget.getHeight()) >> 10;
					break;
			}
			int bottom = 0;
			switch (vOffsetKind) {
				case 0: // '\0'
					bottom = parentWidget.getHeight() - vSize;
					break;

				case 1: // '\001'
					bottom = parentWidget.getHeight() - ((vSize * parentWidget.getHeight()) >> 10);
					break;
			}
			size[1] = bottom - top;
		} else if (vOffsetMode == 0) {
			switch (vOffsetKind) {
				case 0: // '\0'
					size[1] = vSize;
					break;

				case 1: // '\001'
					size[1] = (vSize * parentWidget.getHeight()) >> 10;
					break;
			}
		}
		int position[] = new int[2];
		int sizeWidth = size[0];
		int sizeHeight = size[1];
		int availableWidth = parentWidget.getWidth();
		if (hOffsetMode == 1) {
			switch (hSizeMode) {
				case 0: // '\0'
					position[0] = hOffset;
					break;

				case 1: // '\001'
					position[0] = (hOffset * availableWidth) >> 10;
					break;
			}
		} else if (hOffsetMode == 0) {
			// In mode 0 the anchor places the box first and the offset then moves it away from the
			// anchored edge.
			int posX = anchor.computeX(availableWidth, sizeWidth);
			int offsetX = 0;
			switch (hSizeMode) {
				case 0: // '\0'
					offsetX = hOffset;
					break;

				case 1: // '\001'
					offsetX = (hOffset * availableWidth) >> 10;
					break;
			}
			if (anchor.isLeft() || anchor.isHCenter()) {
				posX += offsetX;
			} else if (anchor.isRight()) {
				// Right-anchored widgets move left by the offset, so a positive offset always
				// points inward from the anchored edge.
				posX -= offsetX;
			}
			position[0] = posX;
		}
		if (vOffsetMode == 1) {
			switch (vSizeMode) {
				case 0: // '\0'
					position[1] = vOffset;
					break;

				case 1: // '\001'
					position[1] = (vOffset * parentWidget.getHeight()) >> 10;
					break;
			}
		} else if (vOffsetMode == 0) {
			int posY = anchor.computeY(parentWidget.getHeight(), sizeHeight);
			int offsetY = 0;
			switch (vSizeMode) {
				case 0: // '\0'
					offsetY = vOffset;
					break;

				case 1: // '\001'
					offsetY = (vOffset * parentWidget.getHeight()) >> 10;
					break;
			}
			if (anchor.isTop() || anchor.isVCenter()) {
				posY += offsetY;
			} else if (anchor.isBottom()) {
				posY -= offsetY;
			}
			position[1] = posY;
		}
		// setBounds relays out the children only when the box changed or a layout is pending.
		setBounds(position[0], position[1], size[0], size[1]);
	}

	public boolean isTouchable() {
		return false;
	}

	/**
	 * Called on a widget after it has been removed from {@code component}.
	 */
	protected void onDetached(Widget component) {
	}

	public boolean fireAction() {
		return false;
	}

	public boolean isRootVisible() {
		return !isInteractive() && parent != null ? parent.isRootVisible() : isInteractive();
	}

	public PageStack getDisplay() {
		return parent != null ? parent.getDisplay() : null;
	}

	public InputDispatcher getListener() {
		return null;
	}

	/**
	 * Prepends {@code child} to the beginning of this widget's child list.
	 * No-op if child is null, child's parent is not this widget, or child is
	 * already the first child.
	 */
	public final void prependChild(Widget child) {
		if (child != null && child.parent == this && firstChild != child) {
			unlinkChild(child);
			// firstChild cannot be null here because the child belongs to this widget and is not
			// the first.
			firstChild.prevSibling = child;
			child.nextSibling = firstChild;
			firstChild = child;
			propagateDirty(this);
		}
	}

	/**
	 * Sets this widget's size from the margins and sizes described by
	 * {@code source}'s layout parameters.
	 */
	public final void copyLayout(Widget source) {
		int newWidth = getWidth();
		int newHeight = getHeight();
		int left = 0;
		int right = 0;
		if (source.hOffsetMode == 1) {
			newWidth = source.getWidth();
			switch (source.hSizeMode) {
				case 0: // '\0'
					left = source.hOffset;
					break;

				case 1: // '\001'
					left = (source.hOffset * getWidth()) >> 10;
					break;
			}
			switch (source.hOffsetKind) {
				case 0: // '\0'
					right = source.hSize;
					break;

				case 1: // '\001'
					right = (source.hSize * getWidth()) >> 10;
					break;
			}
		} else if (source.hOffsetMode == 0 && source.hOffsetKind == 1) {
			// A width that is a fraction of its parent is turned back into the parent's width; for
			// example 100 at hSize 512 gives 100<<10/512 = 200. An hSize of 0 throws
			// ArithmeticException.
			newWidth = (source.getWidth() << 10) / source.hSize;
		}
		int top = 0;
		int bottom = 0;
		if (source.vOffsetMode == 1) {
			newHeight = source.getHeight();
			switch (source.vSizeMode) {
				case 0: // '\0'
					top = source.vOffset;
					break;

				case 1: // '\001'
					top = (source.vOffset * getHeight()) >> 10;
					break;
			}
			switch (source.vOffsetKind) {
				case 0: // '\0'
					bottom = source.vSize;
					break;

				case 1: // '\001'
					bottom = (source.vSize * getHeight()) >> 10;
					break;
			}
		} else if (source.vOffsetMode == 0 && source.vOffsetKind == 1) {
			// This is the inverse of the vertical fraction; a vSize of 0 throws
			// ArithmeticException.
			newHeight = (source.getHeight() << 10) / source.vSize;
		}
		// In margin mode the result is the source's size plus both margins, which gives the outer
		// size that encloses it.
		setSize(left + newWidth + right, bottom + (newHeight + top));
	}

	/**
	 * Removes all children, clearing links and invoking onRemoved for each.
	 * Propagates dirty state upward once after all children are removed.
	 */
	public void removeAllChildren() {
		if (firstChild != null) {
			for (Widget child = firstChild; child != null;) {
				Widget next = child.nextSibling;
				// The parent links are cleared directly, without detach(), so companion widgets
				// stay attached and dirty state is raised once.
				child.parent = null;
				child.prevSibling = null;
				child.nextSibling = null;
				onRemoved(child);
				child.onDetached(this);
				child = next;
			}
			firstChild = null;
			lastChild = null;
			propagateDirty(this);
		}
	}

	public String toString() {
		return (new StringBuffer()).append(super.toString()).append("^tag=").append(tag).append("^id=").append(id)
				.append("^name=").append(name).toString();
	}

	/**
	 * Removes this widget from its owner value node and recursively disconnects
	 * all children.
	 */
	public void removeFromOwner() {
		if (owner != null) {
			ValueNode node = owner;
			if (node.children != null) {
				setOwnerContainer((ValueNode) null);
				node.children.removeElement(this);
			}
		}
		for (Widget component = firstChild; component != null; component = component.nextSibling) {
			component.removeFromOwner();
		}
	}

	public InputDispatcher getVisitor() {
		return parent != null ? parent.getVisitor() : null;
	}

	public final Widget getFirstChild() {
		return firstChild;
	}

	public final Widget getLastChild() {
		return lastChild;
	}


	protected static final Anchor defaultAnchor = Anchor.ALIGN_TOP_LEFT;

}
