/*
 * Lazy filtered iterator over a ChainHead: hasNext looks ahead and caches the next match in
 * pending, next hands it out and records it in last, and rewind starts over from the first node.
 */
package unnamed;

/**
 * Walks a ChainHead from its first node, giving only the nodes the filter measures as 1 (all of
 * them without a filter).
 */
public final class Cursor2 {
    private final ChainHead chain;
    private final Measurer filter;
    private ListNode pending;
    private ListNode last;
    private boolean started;

    Cursor2(ChainHead chain, Measurer filter) {
        this.chain = chain;
        this.filter = filter;
    }

    public final void rewind() {
        started = false;
        last = null;
        pending = null;
    }

    public final boolean hasNext() {
        if (pending == null) {
            // Before the first next the walk starts at the chain's first node; afterwards it
            // continues after the node last returned.
            ListNode node = started ? (last == null ? null : last.getNext()) : chain.getFirst();
            // Nodes the filter measures as anything but 1 are skipped.
            while (node != null && filter != null && filter.measure(node) != 1)
                node = node.getNext();
            pending = node;
        }
        return pending != null;
    }

    public final ListNode next() {
        if (!hasNext())
            return null;
        last = pending;
        started = true;
        // Clearing pending makes the next hasNext search on from last.
        pending = null;
        return last;
    }

    public final ChainHead getChain() {
        return chain;
    }
}
