package unnamed;

/**
 * Node of an intrusive doubly-linked list (see ChainHead): each node holds its own links.
 */
public interface ListNode {
    ListNode getPrev();

    void setPrev(ListNode prev);

    ListNode getNext();

    void setNext(ListNode next);
}
