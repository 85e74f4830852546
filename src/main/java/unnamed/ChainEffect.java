/*
 * A widget read from a stream that ties one item of a chain of FocusableItem widgets to a
 * ScrollPane. linkChain looks up the head item by headId and the ScrollPane by targetId in the
 * given root, then registers itself on the head item. The head item's parent LayoutPanel is the
 * chain. Whichever item's ChainEffect is visible marks the current position: resetChain makes this
 * one visible, and focusNext moves on from the visible one. resetChain and focusNext use fields
 * that only linkChain fills in, so linkChain must run first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class ChainEffect
extends Widget {
    
    /**
     * Parent of head, set by linkChain and null until then.
     */
    private LayoutPanel chain;
    private FocusableItem head;
    public short offsetX;
    public short offsetY;
    /**
     * The four byte fields use -1 for unset; with headId at -1, linkChain leaves everything
     * unlinked.
     */
    public byte kind = -1;
    public byte mode = -1;
    public byte targetId = -1;
    public byte headId = -1;
    private Widget controller;
    
    public ChainEffect() {
        this(19);
    }
    
    private ChainEffect(int type) {
        super(19);
    }
    
    @Override
    public final void readFrom(DataInputStream reader) throws IOException {
        super.readFrom(reader);
    }
    
    @Override
    public final void readState(DataInputStream reader) throws IOException {
        // Stream order is kind, offsetX, offsetY, mode, targetId, headId, id, an optional name,
        // then the children, and it must match whatever wrote the data.
        this.kind = reader.readByte();
        this.offsetX = reader.readShort();
        this.offsetY = reader.readShort();
        this.mode = reader.readByte();
        this.targetId = reader.readByte();
        this.headId = reader.readByte();
        this.id = reader.readUnsignedByte();
        // A boolean flag comes before the name; when it is false, the name keeps its earlier
        // value.
        if (reader.readBoolean()) {
            this.name = reader.readUTF();
        }
        int childCount = reader.readUnsignedByte();
        int i = 0;
        while (i < childCount) {
            // Each child starts with a type byte for UiLoader.createWidget and then reads its own
            // state from the same stream, so the children are read one after another.
            Widget child = UiLoader.createWidget(reader.readUnsignedByte());
            child.readState(reader);
            this.addChild(child);
            ++i;
        }
    }
    
    protected final void linkChain(Widget root) {
        if (this.headId == -1) return;
        // The lookup must find an enabled FocusableItem whose parent is a LayoutPanel, and
        // targetId must name a ScrollPane, or the casts below fail.
        this.head = (FocusableItem)root.findEnabledById(this.headId);
        this.head.chainEffect = this;
        this.chain = (LayoutPanel)this.head.parent;
        this.controller = root.findEnabledById(this.targetId);
        this.setVisible(false);
        ((ScrollPane)this.controller).scrollIntoView(this);
        // Only when the head is the chain's last child does linking select and activate the
        // chain's first item.
        if (this.chain.getLastChild() != this.head) return;
        FocusableItem ahead = (FocusableItem)this.chain.getFirstChild();
        ahead.setSelected(true);
        ahead.activate(true);
    }
    
    @Override
    public final void layoutRelativeTo(Widget parent) {
        // The parent is not used; offsetX and offsetY go in as the last two setBounds arguments at
        // origin 0,0.
        this.setBounds(0, 0, this.offsetX, this.offsetY);
    }
    
    public final void resetChain() {
        // Hides every child of the scroll content so that this effect is the only visible marker,
        // which is what focusNext looks for.
        Widget child = ((ScrollPane)this.controller).getContent().getFirstChild();
        while (child != null) {
            child.setVisible(false);
            child = child.nextSibling;
        }
        this.setVisible(true);
        ((ScrollPane)this.controller).setOffsetX(0);
        ((ScrollPane)this.controller).scrollToY(0);
    }
    
    /*
     * Starting after the item whose tracker is visible, walks the chain
     * (wrapping around) and focuses the next item that can take focus.
     */
    public final void focusNext() {
        FocusableItem candidate = (FocusableItem)this.chain.getFirstChild();
        // Every item in the chain needs its chainEffect set, because each one is dereferenced
        // here.
        while (candidate != null && !candidate.chainEffect.isEffectivelyVisible()) {
            candidate = (FocusableItem)candidate.nextSibling;
        }
        // If no marker is visible, the walk starts from the first item.
        Widget start = candidate != null ? candidate : this.chain.getFirstChild();
        Widget current = start;
        while (current != null) {
            current = current.nextSibling;
            // Wraps around, e.g. with items A, B, C and B's marker visible, the walk checks C,
            // then A.
            if (current == null) {
                current = this.chain.getFirstChild();
            }
            if (current == null) continue;
            // One full lap with no touchable item fires nothing.
            if (current == start) return;
            if (((FocusableItem)current).isTouchable()) {
                current.fireAction();
                return;
            }
        }
    }
}
