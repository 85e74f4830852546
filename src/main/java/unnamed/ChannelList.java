package unnamed;

import java.util.Vector;

/**
 * A bounded list of log lines: once full, adding drops the oldest entry.
 */
public final class ChannelList extends Vector {
    private final int limit;

    public ChannelList(int limit) {
        super(limit);
        this.limit = limit;
    }

    @Override
    public synchronized void addElement(Object entry) {
        while (limit > 0 && size() >= limit)
            removeElementAt(0);
        super.addElement(entry);
    }

    /**
     * The entries from oldest to newest; the list keeps them.
     */
    public synchronized Object[] drain() {
        Object[] entries = new Object[size()];
        copyInto(entries);
        return entries;
    }
}
