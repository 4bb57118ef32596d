/*
 * Keeps a doubly linked list of PageRecord nodes, linked through the nodes' own next and prev
 * fields, with head, tail and size updated together. Nodes are linked in by append, insertAfter
 * and appendAll, and unlinked by remove, which clears their links. A node's link fields belong to
 * whichever list last linked it, so a node should sit in one list at a time. Both lookups walk
 * forward from head and compare pageId.
 */
package com.teltario.supernotepro.common;

public final class IndexList {
    public PageRecord head;
    public int size;
    public PageRecord tail;

    /**
     * An empty list makes the node both head and tail and resets size to 1; otherwise the node is
     * linked after the current tail.
     */
    public final void append(PageRecord node) {
        if (this.head == null) {
            this.head = node;
            this.tail = this.head;
            this.size = 1;
            this.tail.next = null;
            this.tail.prev = null;
            return;
        }
        this.tail.next = node;
        node.prev = this.tail;
        node.next = null;
        this.tail = node;
        this.size++;
    }

    /**
     * The ref node must already be in this list. If ref is the tail, the new node becomes the
     * tail, and any follower of ref is relinked to point back at the new node.
     */
    public final void insertAfter(PageRecord ref, PageRecord node) {
        if (this.tail == ref) {
            this.tail = node;
        }
        node.prev = ref;
        node.next = ref.next;
        if (node.next != null) {
            node.next.prev = node;
        }
        ref.next = node;
        this.size++;
    }

    /**
     * Splices the other list's nodes on without copying them, so both lists then share those
     * nodes. An empty other list leaves this list unchanged.
     */
    public final void appendAll(IndexList other) {
        if (other.size != 0) {
            if (this.head == null) {
                this.head = other.head;
                this.tail = other.tail;
                this.size = other.size;
                return;
            }
            this.tail.next = other.head;
            other.head.prev = this.tail;
            this.tail = other.tail;
            this.size += other.size;
        }
    }

    /**
     * Linear scan from head; stops at the first node whose pageId matches.
     */
    public final boolean containsId(long pageId) {
        PageRecord current = this.head;
        while (current != null) {
            if (current.pageId == pageId) {
                return true;
            }
            current = current.next;
        }
        return false;
    }

    /**
     * Same scan as containsId but returns the first matching node, or null when none matches.
     */
    public final PageRecord findById(long pageId) {
        PageRecord current = this.head;
        while (current != null) {
            if (current.pageId == pageId) {
                return current;
            }
            current = current.next;
        }
        return null;
    }

    /**
     * Unlinks the node and decrements size. A node with no links is removed only when it is the
     * head, which empties the list. A node with no prev is removed only when it is the head.
     */
    public final void remove(PageRecord node) {
        if (this.head != null) {
            if (node.next == null && node.prev == null) {
                if (this.head == node) {
                    this.tail = null;
                    this.head = null;
                    this.size = 0;
                }
            } else if (node.prev != null) {
                node.prev.next = node.next;
                if (node.next != null) {
                    node.next.prev = node.prev;
                } else if (this.tail != node) {
                    return;
                } else {
                    this.tail = node.prev;
                }
                // Clearing the links lets the node be appended to another list afterwards.
                node.prev = null;
                node.next = null;
                this.size--;
            } else if (this.head != node) {
            } else {
                this.head = node.next;
                if (node.next != null) {
                    node.next.prev = node.prev;
                } else if (this.tail != node) {
                    return;
                } else {
                    this.tail = node.prev;
                }
                node.prev = null;
                node.next = null;
                this.size--;
            }
        }
    }
}
