/*
 * Node of the doubly linked handler chain, holding one handler, a removed mark and its two
 * neighbours. The static accessors give FrameDispatcher direct field access, and setPrev and
 * setNext cast, so only FrameEntry nodes can be linked to one.
 */
package unnamed;

final class FrameEntry implements ListNode {
    public FrameEntry(ArgsPredicate handler) {
        removed = false;
        this.handler = handler;
    }

    static FrameEntry getPrevOf(FrameEntry entry) {
        return entry.prev;
    }

    static ArgsPredicate getHandlerOf(FrameEntry entry) {
        return entry.handler;
    }

    static boolean isRemoved(FrameEntry entry) {
        return entry.removed;
    }

    static FrameEntry getNextOf(FrameEntry entry) {
        return entry.next;
    }

    /**
     * Always returns true, and nothing in this class clears the mark again.
     */
    static boolean markRemoved(FrameEntry entry) {
        return entry.removed = true;
    }

    @Override
    public final ListNode getPrev() {
        return prev;
    }

    @Override
    public final void setPrev(ListNode prev) {
        this.prev = (FrameEntry)prev;
    }

    @Override
    public final ListNode getNext() {
        return next;
    }

    @Override
    public final void setNext(ListNode next) {
        this.next = (FrameEntry)next;
    }

    private FrameEntry next;
    private FrameEntry prev;
    private boolean removed;
    private ArgsPredicate handler;
}
