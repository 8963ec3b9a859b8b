/*
 * Keeps a doubly linked list of arbitrary objects, with constant-time insertion and removal at
 * both ends and one shared cursor for forward iteration. head and tail are either both null or
 * both non-null. removeFirst and removeLast reset the cursor to null when they unlink the node it
 * points at. iterateFirst places the cursor at the head, and iterateNext then follows next links.
 * moveToFront matches by reference identity and puts the value back at the head in a new node.
 */
package unnamed;

public final class LinkedDeque {
    /**
     * Iteration position shared by iterateFirst and iterateNext; null before iteration starts,
     * past the tail, or after removeFirst/removeLast unlinked its node.
     */
    private Node cursor;
    private Node head;
    private Node tail;

    public LinkedDeque() {
        this.cursor = null;
        this.tail = null;
        this.head = null;
    }

    /**
     * An empty deque and a stored null value both give null here, so a null result cannot tell
     * them apart; removeFirst and removeLast behave the same way.
     */
    public final Object getFirst() {
        if (this.head != null) {
            return this.head.value;
        }
        return null;
    }

    public final void addFirst(Object value) {
        Node node = new Node(value);
        node.next = this.head;
        node.prev = null;
        // A null tail means the deque was empty, so the new node becomes both ends; otherwise the
        // old head gets a back link to it.
        if (this.tail == null) {
            this.tail = node;
        } else {
            this.head.prev = node;
        }
        this.head = node;
    }

    public final void addLast(Object value) {
        Node node = new Node(value);
        if (this.tail == null) {
            this.tail = node;
            this.head = node;
        } else {
            this.tail.next = node;
            node.prev = this.tail;
            this.tail = node;
        }
    }



    public final void clear() {
        this.cursor = null;
        this.tail = (this.head = null);
    }

    public final Object removeFirst() {
        if (this.head == null) {
            return null;
        }
        Node node = this.head;
        this.head = this.head.next;
        // Removing the only element leaves head null, so tail must be cleared too to keep both
        // ends consistent.
        if (this.head == null) {
            this.tail = null;
        } else {
            this.head.prev = null;
        }
        if (node == this.cursor) {
            this.cursor = null;
        }
        return node.value;
    }

    public final Object removeLast() {
        if (this.tail == null) {
            return null;
        }
        Node node = this.tail;
        this.tail = this.tail.prev;
        if (this.tail == null) {
            this.head = null;
        } else {
            this.tail.next = null;
        }
        if (node == this.cursor) {
            this.cursor = null;
        }
        return node.value;
    }

    public final Object iterateFirst() {
        this.cursor = this.head;
        if (this.cursor != null) {
            return this.cursor.value;
        }
        return null;
    }

    /**
     * Needs a prior iterateFirst, because it steps from the current cursor; once it returns null
     * past the tail, iteration restarts only through iterateFirst.
     */
    public final Object iterateNext() {
        this.cursor = this.cursor.next;
        if (this.cursor != null) {
            return this.cursor.value;
        }
        return null;
    }

    // Moves the matching element to the head of the list.
    public final void moveToFront(Object value) {
        for (Node node = this.head; node != null; node = node.next) {
            if (node.value == value) {
                if (node == this.head) {
                    return;
                }
                // The tail case goes through removeLast so the tail pointer moves back; a middle
                // node has both neighbours and is unlinked directly. addFirst then inserts the
                // value at the head.
                if (node == this.tail) {
                    removeLast();
                } else {
                    node.prev.next = node.next;
                    node.next.prev = node.prev;
                }
                addFirst(value);
                break;
            }
        }
    }


    private static final class Node {
        public Object value;
        public Node next = null;
        public Node prev = null;

        public Node(Object value) {
            this.value = value;
        }
    }
}
