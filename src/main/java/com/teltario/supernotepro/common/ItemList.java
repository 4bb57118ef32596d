/*
 * Keeps a doubly linked list of NotePage nodes, linked through their nextPage and prevPage fields,
 * with head, tail and size updated together. It works the same way as the page-record list: append
 * links at the tail, the lookups scan forward by noteId, and remove unlinks a node and clears its
 * links. A node should belong to one list at a time because its link fields are shared.
 */
package com.teltario.supernotepro.common;

public final class ItemList {
    public NotePage head;
    public int size;
    public NotePage tail;

    /**
     * On an empty list the node becomes head and tail and size is reset to 1; otherwise it is
     * linked after the tail.
     */
    public final void append(NotePage node) {
        if (this.head == null) {
            this.head = node;
            this.tail = this.head;
            this.size = 1;
            this.tail.nextPage = null;
            this.tail.prevPage = null;
            return;
        }
        this.tail.nextPage = node;
        node.prevPage = this.tail;
        node.nextPage = null;
        this.tail = node;
        this.size++;
    }

    /**
     * Linear scan from head that stops at the first node whose noteId matches.
     */
    public final boolean containsId(long noteId) {
        NotePage current = this.head;
        while (current != null) {
            if (current.noteId == noteId) {
                return true;
            }
            current = current.nextPage;
        }
        return false;
    }

    /**
     * Returns the first node whose noteId matches, or null; cost grows with list length.
     */
    public final NotePage findById(long noteId) {
        NotePage current = this.head;
        while (current != null) {
            if (current.noteId == noteId) {
                return current;
            }
            current = current.nextPage;
        }
        return null;
    }

    /**
     * A node with no links is removed only if it is the head, which leaves the list empty. A node
     * with no prevPage is removed only when it is the head.
     */
    public final void remove(NotePage node) {
        if (this.head != null) {
            if (node.nextPage == null && node.prevPage == null) {
                if (this.head == node) {
                    this.tail = null;
                    this.head = null;
                    this.size = 0;
                }
            } else if (node.prevPage != null) {
                node.prevPage.nextPage = node.nextPage;
                if (node.nextPage != null) {
                    node.nextPage.prevPage = node.prevPage;
                } else if (this.tail != node) {
                    return;
                } else {
                    this.tail = node.prevPage;
                }
                // Clearing both links lets the removed page be appended to another list.
                node.prevPage = null;
                node.nextPage = null;
                this.size--;
            } else if (this.head != node) {
            } else {
                this.head = node.nextPage;
                if (node.nextPage != null) {
                    node.nextPage.prevPage = node.prevPage;
                } else if (this.tail != node) {
                    return;
                } else {
                    this.tail = node.prevPage;
                }
                node.prevPage = null;
                node.nextPage = null;
                this.size--;
            }
        }
    }
}
