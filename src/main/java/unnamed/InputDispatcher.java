/*
 * Routes key and pointer input inside one owner widget and tracks which widget has the focus. A
 * key goes first to the focused widget, then to widgets enqueued during the owner's visit, and
 * finally, for direction keys, moves the focus through updateFocus. Pointer events are shifted by
 * the owner's ancestor offsets and delivered to the widget hit, with events of types 22 and 23
 * held by one target. setCurrent is where the focus changes, so the old and new widgets are both
 * told.
 */
package unnamed;

import java.util.Vector;

public class InputDispatcher {

    public InputDispatcher(Widget owner, boolean autoNavigation) {
        initial = true;
        this.owner = owner;
        enabled = autoNavigation;
    }

    /**
     * Only event sources 10 and 12 with form 32, 64 or 16 are forwarded, and only when a current
     * screen exists; anything else returns false.
     */
    protected static boolean handleKeyEvent(byte event, int form) {
        switch (event) {
        default:
            break;

        case 12:
        case 10:
            if (form != 32 && form != 64 && form != 16)
                break;
            Menu2 windowManager = UiLoader.getCurrentScreen();
            if (windowManager != null) {
                windowManager.handleKey(form);
                return true;
            }
            break;
        }
        return false;
    }

    public final Widget getCurrent() {
        return current;
    }

    /**
     * Null is ignored and a widget already queued is not added twice, so the queue holds each
     * widget once, in the order first added.
     */
    public final void enqueue(Widget menuButtonComponent) {
        if (menuButtonComponent != null) {
            if (queue == null)
                queue = new Vector();
            if (!queue.contains(menuButtonComponent))
                queue.addElement(menuButtonComponent);
        }
    }

    public final void setEnabled(boolean hasFocus) {
        enabled = hasFocus;
    }

    /**
     * Makes at most two passes, each searching for the nearest widget from the focused one, or
     * from the owner when nothing is focused. If the widget found sits in a pane that cannot
     * scroll to it, the focus is left as it is. When none is found and enabled is true, the focus
     * is cleared and the second pass searches again from the owner.
     */
    public final void updateFocus(boolean backward, Anchor direction) {
        Widget caller = current;
        int i = 0;
        do {
            if (i > 1)
                break;
            Widget current = caller != null ? caller : owner;
            current = current.findNearest(owner, caller, null, backward, direction, true, true, true);
            if (current != null) {
                ScrollPane group = UiLoader.findParentContainer(current);
                if (group != null) {
                    if (!group.scrollToComponent(current, caller != null))
                        break;
                    // When unlinkChild is true for the found widget, the one past it is tried
                    // instead; if that one is in the same pane but not visible, or unlinkChild is
                    // true for it too, the first one is kept.
                    if (ScrollPane.unlinkChild(current)) {
                        Widget nearestNode = current.findNearest(owner, current, null, backward, direction, false, true, true);
                        if (nearestNode == null) {
                            if (!enabled)
                                break;
                            setCurrent(null);
                            caller = null;
                            i++;
                            continue;
                        }
                        if (UiLoader.findParentContainer(nearestNode) == group && (!group.isVisible(nearestNode) || ScrollPane.unlinkChild(nearestNode)))
                            nearestNode = current;
                        current = nearestNode;
                    }
                }
                setCurrent(current);
                break;
            }
            // Nothing was found and enabled is false: the focus stays put and its pane scrolls
            // back to it. this.current is the field, since the loop's local current shadows it.
            if (!enabled && this.current != null) {
                ScrollPane group = UiLoader.findParentContainer(this.current);
                if (group != null)
                    group.scrollToComponent(this.current, true);
                break;
            }
            if (!enabled)
                break;
            setCurrent(null);
            caller = null;
            i++;
        } while (true);
    }

    public boolean handleEvent(byte eventSource, int eventKey) {
        boolean isHandled = false;
        if (current != null && (isHandled = current.handleCommand(eventSource, eventKey)))
            return isHandled;
        // The owner is visited on the first call and after that only while owner.isValid() holds;
        // the queue is emptied before each visit, so it holds only what was enqueued since the
        // last one.
        if (owner != null && (initial || owner.isValid())) {
            if (queue != null)
                queue.removeAllElements();
            owner.visit(this, initial);
            initial = false;
        }
        if (queue != null && !queue.isEmpty()) {
            // Scans from the last queued widget back; the first one that is shown, has the event's
            // mask and owns the key is laid out and runs it. If it returns false the scan stops
            // and the key falls through to navigation.
            for (int i = queue.size() - 1; i >= 0; i--) {
                Widget component = (Widget)queue.elementAt(i);
                if (component != null && component.isActiveOnDisplay() && component.hasEventMask(eventSource) && component.hasProperty(eventKey, eventSource)) {
                    component.onLayout();
                    if (component.runProperty(eventKey))
                        return true;
                    break;
                }
            }

        }
        switch (eventSource) {
        default:
            break;

        case 12:
        case 10:
            switch (eventKey) {
            default:
                break;

            // Keys 1 or 2048 search forward toward the top, 2 or 131072 backward toward the
            // bottom, 4 or 8192 forward to the left, and 8 or 32768 backward to the right; each
            // counts as handled.
            case 1:
            case 2048:
                updateFocus(false, Anchor.ALIGN_TOP);
                isHandled = true;
                break;

            case 2:
            case 131072:
                updateFocus(true, Anchor.ALIGN_BOTTOM);
                isHandled = true;
                break;

            case 4:
            case 8192:
                updateFocus(false, Anchor.ALIGN_LEFT);
                isHandled = true;
                break;

            case 8:
            case 32768:
                updateFocus(true, Anchor.ALIGN_RIGHT);
                isHandled = true;
                break;
            }
            break;
        }
        return isHandled;
    }

    public boolean handlePointer(byte type, int x, int y) {
        boolean result = false;
        // Subtracts the offsets of the owner's ancestors, starting from its parent, before hitTest
        // runs on the owner: parents at x 10 and 5 turn a pointer x of 40 into 25.
        for (Widget p = owner.parent; p != null; p = p.parent) {
            x -= p.getX();
            y -= p.getY();
        }
        // For types 22 and 23 the first widget hit keeps receiving the events; while the pointer
        // is over a different widget, the held one gets type 26 before the event itself. Any other
        // type clears the held widget and goes to whatever is hit.
        if (type == 22 || type == 23) {
            Widget target = owner.hitTest(x, y);
            if (lastTarget == null)
                lastTarget = target;
            if (lastTarget != null && lastTarget != target)
                lastTarget.handlePointer((byte)26, x, y);
            if (lastTarget != null)
                result = lastTarget.handlePointer(type, x, y);
        } else {
            lastTarget = null;
            Widget hit = owner.hitTest(x, y);
            if (hit != null)
                result = hit.handlePointer(type, x, y);
        }
        return result;
    }

    public final void clearCurrent() {
        setCurrent(null);
    }

    /**
     * Nothing happens when the widget already has the focus; otherwise the field is updated before
     * the old widget gets event 31 and the new one event 30, so both see the new focus.
     */
    public final void setCurrent(Widget component) {
        if (current != component) {
            Widget prev = current;
            current = component;
            if (prev != null)
                prev.handleKeyEvent((byte)31);
            if (current != null)
                current.handleKeyEvent((byte)30);
        }
    }

    /**
     * Points a guide step at the given widget: it takes the focus, and its next press runs
     * "guideAction" before its own action.
     */
    public final void setGuideTarget(ActionWidget target) {
        if (target != null) {
            target.guideActionPending = true;
            setCurrent(target);
        }
    }

    /**
     * Clearing first makes updateFocus start from the owner, searching backward with no direction.
     */
    public final void reset() {
        setCurrent(null);
        updateFocus(true, null);
    }

    public final Widget getOwner() {
        return owner;
    }

    protected Widget current;
    private Vector queue;
    private boolean initial;
    protected Widget owner;
    private boolean enabled;
    /**
     * Static, so the held pointer target is shared by every dispatcher.
     */
    private static Widget lastTarget = null;
}
