/*
 * Top-level screen widget holding a RootLayer painted above its own children, a registry of
 * widgets by id and name, and a stack of input dispatchers. RootLayer's hooks push and pop
 * dispatchers on that stack, and getListener returns the most recently pushed one, or baseHandler
 * when the stack is empty. readState loads mode and input flags, then superclass state, then a
 * count-prefixed list of child widgets. Attaching fires the "enter" action and detaching fires
 * "exit", after optionally removing the screen from its owner.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

public class GameScreen extends ActionWidget {

    /**
     * Each registered widget is stored twice, under an Integer of its id and under its name when
     * that is non-null, so getComponent accepts either key; a later widget with the same key
     * replaces the earlier one.
     */
    private final Hashtable componentsByKey = new Hashtable();

    public boolean hideOnExit = true;
    private boolean inputEnabled = true;

    /**
     * Only -1 is tested here: in that mode pushed dispatchers without a current widget are reset,
     * and layout resets the base dispatcher when its current widget is missing or hidden.
     */
    private int mode = -1;

    private boolean initialized = false;

    protected final RootLayer rootLayer = new RootLayer(this);

    private final Stack handlerStack = new Stack();
    private final InputDispatcher baseHandler = new RootInputHandler(this, this);

    public GameScreen() {
        this(30);
    }

    private GameScreen(int flags) {
        super(30);
    }

    public final Widget getComponent(Object key) {
        return (Widget) this.componentsByKey.get(key);
    }

    @Override
    public final void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        // The root layer always spans the whole screen in local coordinates (origin 0,0), whatever
        // the screen's own position.
        this.rootLayer.setBounds(0, 0, w, h);
    }

    public final void pushHandler(InputDispatcher handler) {
        // Null and already-present dispatchers are ignored, so each dispatcher appears at most
        // once in the stack.
        if (handler != null && !this.handlerStack.contains(handler)) {
            this.handlerStack.push(handler);
            if (this.mode == -1 && handler.getCurrent() == null) handler.reset();
        }
    }

    public final void showScreen(ChainEffect effect, ValueNode owner) {
        effect.linkChain(this);
        if (owner != null) owner.addChild(effect, true);
    }

    @Override
    protected final void paintChildren(Graphics g) {
        super.paintChildren(g);
        // Painting the root layer after the regular children puts its widgets on top of them.
        this.rootLayer.paint(g);
    }

    @Override
    public final boolean isContainer() {
        return false;
    }

    @Override
    public final boolean handlePointer(byte action, int x, int y) {
        boolean handled = false;
        PageStack tracker = getDisplay();
        if (tracker != null) {
            // Action 20 is reported handled and notifies the parent even when input is disabled;
            // only the drag and hit tracking depend on inputEnabled.
            if (action == 20) {
                if (this.inputEnabled) {
                    // A press starts a new drag: a button that took the last release left the
                    // previous one open, and this window would jump by the distance between them.
                    tracker.releaseDrag(true);
                    tracker.hitChild(this, x, y);
                    markDirty();
                }
                if (this.parent != null) {
                    this.parent.notifyParent(this);
                }
                handled = true;
            } else if (action == 22 && this.inputEnabled && tracker.getFocus() == this) {
                tracker.hitChild(this, x, y);
                markDirty();
                handled = true;
            } else if (action == 21 || action == 23) {
                if (this.inputEnabled && tracker.getFocus() == this) {
                    tracker.releaseDrag(true);
                }
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public final Widget findByName(String name) {
        Widget widget = super.findByName(name);
        // The root layer is searched only when the screen's own tree has no widget of that name.
        return widget == null ? this.rootLayer.findByName(name) : widget;
    }


    public final void popHandler(InputDispatcher handler) {
        this.handlerStack.removeElement(handler);
    }


    @Override
    public final void readState(DataInputStream stream) throws IOException {
        // The read order must match the stream layout: mode byte, enabled flag, inputEnabled flag,
        // superclass state, then a child count of 0 to 255, each child being a type byte followed
        // by that widget's own state.
        this.mode = stream.readByte();
        this.enabled = stream.readBoolean();
        this.inputEnabled = stream.readBoolean();
        super.readState(stream);
        int count = stream.readUnsignedByte();
        for (int i = 0; i < count; ++i) {
            Widget child = UiLoader.createWidget(stream.readUnsignedByte());
            child.readState(stream);
            this.addChild(child);
        }
    }


    @Override
    protected final void onAttached(Widget widget) {
        super.onAttached(widget);
        this.activateAction("enter");
    }


    @Override
    public final void layoutChildren() {
        super.layoutChildren();
        this.rootLayer.layoutChildren();
        if (this.mode == -1) {
            Widget current = this.baseHandler.getCurrent();
            if (current == null || (current != null && !current.isEffectivelyVisible())) {
                this.baseHandler.reset();
            }
        }
    }

    public final PopupBox getButton(String id) {return (PopupBox) getComponent(id);}

    @Override
    public final void layoutRelativeTo(Widget refs) {
        // Only the first call does the full relative layout; every later call just lays out
        // children again.
        if (!this.initialized) {
            super.layoutRelativeTo(refs);
            this.initialized = true;
        } else {
            this.layoutChildren();
        }
    }

    @Override
    protected final void onDetached(Widget widget) {
        if (this.hideOnExit) this.removeFromOwner();
        // The exit effect, if one is returned, is offset from the widget passed to the detach
        // hook, and the canvas is refreshed afterwards.
        WidgetEffect effect = activateAction("exit");
        if (effect != null) effect.setOffsetFrom(widget);
        UiLoader.getCanvas().refresh();
    }

    public final void unlinkChild(Widget widget) {
        // Despite its name this adds the widget to the root layer, whose onParentChanged and
        // onRemoved hooks push and pop the widget's visitor dispatcher here.
        this.rootLayer.addChild(widget);
    }

    public final void registerComponent(Widget widget) {
        this.componentsByKey.put(new Integer(widget.id), widget);
        if (widget.name != null) {
            this.componentsByKey.put(widget.name, widget);
        }
    }

    @Override
    public final InputDispatcher getListener() {
        return this.handlerStack.isEmpty() ? this.baseHandler : (InputDispatcher) this.handlerStack.lastElement();
    }

    @Override
    public final InputDispatcher getVisitor() {
        return this.baseHandler;
    }
}
