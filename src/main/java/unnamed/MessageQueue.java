package unnamed;

import java.util.Vector;

/**
 * Queue of chat lines waiting to be shown, shared by the chat tasks.
 */
public final class MessageQueue {
    private final Vector entries = new Vector();

    public MessageQueue() {
    }

    public final synchronized void add(Object entry) {
        entries.addElement(entry);
    }

    public final synchronized boolean remove(Object entry) {
        return entries.removeElement(entry);
    }

    public final synchronized void remove(int index) {
        entries.removeElementAt(index);
    }

    public final synchronized int size() {
        return entries.size();
    }

    public final synchronized Object get(int index) {
        return entries.elementAt(index);
    }

    public final synchronized boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * The entries in order; the queue keeps them.
     */
    public final synchronized Object[] snapshot() {
        Object[] copy = new Object[entries.size()];
        entries.copyInto(copy);
        return copy;
    }

    @Override
    public final synchronized String toString() {
        return entries.toString();
    }
}
