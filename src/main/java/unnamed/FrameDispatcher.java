/*
 * Keeps an ordered chain of message handlers and offers each message to them in turn until one
 * accepts it. While a dispatch is running, flushRemovals only marks entries, and the outermost
 * dispatch sweeps the marked ones out once its walk is done, so the chain is never unlinked under
 * a running walk. The depth and removals counters carry this state between flushRemovals and
 * dispatch.
 */
package unnamed;

public final class FrameDispatcher {
    public FrameDispatcher() {
        frames = new ChainHead();
        depth = 0;
        removals = 0;
    }

    /**
     * Drops every entry, not a chosen one: at depth 0 each is unlinked at once, otherwise each is
     * marked and counted so the outermost dispatch removes it later. The next link is read first
     * because the current entry may be unlinked.
     */
    public final void flushRemovals() {
        for (FrameEntry entry = (FrameEntry)frames.getFirst(); entry != null;) {
            FrameEntry next = FrameEntry.getNextOf(entry);
            if (depth == 0) {
                frames.remove(entry);
            } else {
                // removal is deferred while a dispatch is running
                FrameEntry.markRemoved(entry);
                removals++;
            }
            entry = next;
        }
    }

    public final boolean addHandler(ArgsPredicate newHandler) {
        FrameEntry tail;
        // Searches from the tail for a live entry holding the same handler object, compared by
        // reference; a marked entry does not count, so a handler cleared during a dispatch can be
        // added again as a new entry.
        for (tail = (FrameEntry)frames.getLast(); tail != null && (FrameEntry.getHandlerOf(tail) != newHandler || FrameEntry.isRemoved(tail)); tail = FrameEntry.getPrevOf(tail))
            ;
        boolean added = false;
        if (tail == null) {
            tail = new FrameEntry(newHandler);
            frames.add(tail);
            added = true;
        }
        return added;
    }

    public final boolean dispatch(Object model, Object args[]) {
        Console.isWarnEnabled();
        // Counted before the walk so that a dispatch started from inside a handler also defers
        // removals; only the return to depth 0 sweeps.
        depth++;
        boolean messageHandled = false;
        for (FrameEntry current = (FrameEntry)frames.getFirst(); current != null;) {
            if (!FrameEntry.isRemoved(current)) {
                boolean handled = false;
                try {
                    handled = FrameEntry.getHandlerOf(current).accepts(model, args);
                }
                catch (Exception e) {
                    // A throwing handler is logged and treated as not accepting, so the message
                    // still goes on to the next entry.
                    Console.error((new StringBuffer()).append(FrameEntry.getHandlerOf(current)).append(" FrameHandler.processMessage(").append(model).append(",").append(StringUtil.join(args)).append(")").toString(), e);
                }
                if (handled) {
                    messageHandled = true;
                    break;
                }
            }
            current = FrameEntry.getNextOf(current);
        }

        depth--;
        if (depth == 0 && removals != 0) {
            FrameEntry it = (FrameEntry)frames.getLast();
            do {
                if (it == null)
                    break;
                if (FrameEntry.isRemoved(it)) {
                    // The previous link is read before the removal so the backward sweep keeps its
                    // place.
                    FrameEntry prev = FrameEntry.getPrevOf(it);
                    frames.remove(it);
                    it = prev;
                } else {
                    it = FrameEntry.getPrevOf(it);
                }
            } while (true);
            removals = 0;
        }
        return messageHandled;
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer("framesHandler :");
        for (FrameEntry entry = (FrameEntry)frames.getFirst(); entry != null; entry = FrameEntry.getNextOf(entry)) {
            String name = FrameEntry.getHandlerOf(entry).getClass().getName();
            int lastDot = name.lastIndexOf('.');
            buffer.append((new StringBuffer()).append("\n > ").append(name.substring(lastDot + 1)).toString());
        }

        return buffer.toString();
    }

    private final ChainHead frames;
    private int depth;
    private int removals;
}
