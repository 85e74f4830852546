package unnamed;

/**
 * Head of an intrusive doubly-linked list of ListNode. The links live in the nodes, so adding a
 * node rewrites its own prev and next: a node stands in one chain at a time.
 */
public class ChainHead {
    private ListNode first;
    private ListNode last;
    private int count;

    public ChainHead() {
    }

    public final void add(ListNode node) {
        node.setPrev(last);
        node.setNext(null);
        if (last == null)
            first = node;
        else
            last.setNext(node);
        last = node;
        count++;
    }

    /**
     * Unlinks the node; a node that is not in this chain leaves the chain as it is.
     */
    public final void remove(ListNode node) {
        if (node == null || !contains(node))
            return;
        ListNode prev = node.getPrev();
        ListNode next = node.getNext();
        if (prev == null)
            first = next;
        else
            prev.setNext(next);
        if (next == null)
            last = prev;
        else
            next.setPrev(prev);
        node.setPrev(null);
        node.setNext(null);
        count--;
    }

    private boolean contains(ListNode node) {
        for (ListNode n = first; n != null; n = n.getNext()) {
            if (n == node)
                return true;
        }
        return false;
    }

    public final void clear() {
        first = null;
        last = null;
        count = 0;
    }

    public final int size() {
        return count;
    }

    public final ListNode getFirst() {
        return first;
    }

    public final ListNode getLast() {
        return last;
    }

    /**
     * The node at index n counted from the first, or null past the end.
     */
    public final ListNode getAt(int n) {
        for (ListNode node = first; node != null; node = node.getNext()) {
            if (n-- == 0)
                return node;
        }
        return null;
    }

    /**
     * A cursor over the chain; when the owner is a Measurer only the nodes it measures as 1 are
     * given.
     */
    public final Cursor2 getCursor(ValueNode owner) {
        return new Cursor2(this, owner instanceof Measurer ? (Measurer)owner : null);
    }

    /**
     * The value of a handler slot: a cursor over the chain, filtered by filter when it is set.
     */
    public final Object get(Measurer filter) {
        return new Cursor2(this, filter);
    }
}
