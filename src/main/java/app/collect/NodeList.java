/*
 * Implements a raw Collection as a doubly linked list of Node objects, with head, tail and a size
 * counter kept by hand. Appends go through add and linkAfter, and removals go through findNode and
 * unlink. Each public mutation calls onChanged so subclasses can react. linkAfter and unlink are
 * the protected hooks that subclasses override to adjust their own state. Lookups compare values
 * with equals, and null matches null.
 */
package app.collect;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 <p>A wrapper to emulate a doubly-linked list exposed as a Collection.</p>
 **/
public abstract class NodeList implements Collection {
    /**
     * Head and tail are null together when the list is empty; isEmpty tests head alone.
     */
    private Node head = null;
    private Node tail = null;
    private int size = 0;

    /**
     * Scans linearly from the head and returns the first node whose value matches, or null when
     * none does; duplicates after the first are never reached.
     */
    private Node findNode(Object value) {
        Node current = this.head;
        while (current != null) {
            if (current.matches(value)) break;
            current = current.getNext();
        }
        return current;
    }

    static Node headOf(NodeList collection) { return collection.head; }



    // region Internal Operations
    public static class Node {
        private Node next;
        private Node prev;
        private Object value;

        boolean matches(Object value) {
            // Null matches only null; otherwise the stored value's equals decides, so the probe
            // can be of any type.
            return (this.value == null && value == null) || (this.value != null && this.value.equals(value));
        }

        public Node(Object value) {
            this.value = value;
            this.next = null;
            this.prev = null;
        }

        public Node getNext() { return this.next; }
        public Node getPrev() { return this.prev; }
        public Object getValue() { return this.value; }

        public Node setNext(Node node) {
            this.next = node;
            return this;
        }

        public Node setPrev(Node node) {
            this.prev = node;
            return this;
        }
    }

    /**
     Called when the collection is changed. Override this rather than the modifying methods to automatically configure change callbacks.
     Does nothing if not overridden.
     */
    protected void onChanged() { }

    protected void linkAfter(Node node, Node parent) {
        // A null parent links the node with no predecessor. Head and tail are not updated here, so
        // callers such as add must set them.
        Node after = parent != null ? parent.getNext() : null;
        node.setPrev(parent).setNext(after);
        if (parent != null) parent.setNext(node);
        if (after != null) after.setPrev(node);
        this.size++;
    }

    protected void unlink(Node node) {
        Node prev = node.getPrev();
        Node next = node.getNext();
        if (prev != null) prev.setNext(next);
        if (next != null) next.setPrev(prev);
        // Head and tail are moved past the removed node. The node itself keeps its own links.
        if (node == this.head) this.head = next;
        if (node == this.tail) this.tail = prev;
        this.size--;
    }

    protected final Node nodeAt(int index) {
        // Counting starts at -1 so the head is index 0. A negative index, or one at or past size,
        // runs off the end and throws.
        int i = -1;
        Node node = this.head;
        while (node != null) {
            if (++i == index) return node;
            node = node.getNext();
        }
        throw new IndexOutOfBoundsException();
    }
    // endregion

    // region Collection Implementation
    public final boolean add(Object value) {
        Node node = new Node(value);
        // Head is set before linking so an overriding linkAfter already sees a non-empty list;
        // tail is updated afterwards.
        if (this.head == null) this.head = node;
        linkAfter(node, this.tail);
        this.tail = node;
        onChanged();
        return true;
    }

    public final boolean addAll(Collection collection) {
        // Change is detected through size, so an empty argument returns false. Each add already
        // fires onChanged, and one more call follows when the size grew.
        int oldSize = this.size;
        for (Object value : collection) add(value);
        boolean changed = oldSize != this.size;
        if (changed) onChanged();
        return changed;
    }

    public void clear() {
        // Nodes are not unlinked one by one, so unlink overrides do not run on clear.
        this.head = null;
        this.tail = null;
        this.size = 0;
        onChanged();
    }

    public final boolean contains(Object value) {
        return findNode(value) != null;
    }

    public final boolean containsAll(Collection collection) {
        for (Object value : collection)
            if (!contains(value)) return false;
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        final NodeList list = (NodeList) obj;
        if (this.size != list.size) return false;
        Iterator thisIterator = this.iterator();
        Iterator listIterator = list.iterator();
        while (thisIterator.hasNext() && listIterator.hasNext()) {
            Object thisValue = thisIterator.next();
            Object listValue = listIterator.next();
            // Identical references, including two nulls, count as equal; otherwise this list's
            // element's equals decides.
            if (thisValue != listValue && (thisValue == null || !thisValue.equals(listValue))) return false;
        }
        return true;
    }

    public final boolean isEmpty() {
        return this.head == null;
    }

    public final Iterator iterator() {
        return new NodeIterator(this);
    }

    public final boolean remove(Object value) {
        Node node = findNode(value);
        if (node == null) return false;
        unlink(node);
        onChanged();
        return true;
    }

    public final boolean removeAll(Collection collection) {
        int oldSize = this.size;
        for (Object value : collection) remove(value);
        boolean changed = oldSize != this.size;
        if (changed) onChanged();
        return changed;
    }

    public final boolean retainAll(Collection collection) {
        // Not supported; the list is left unchanged.
        return false;
    }

    public final int size() {
        return this.size;
    }

    public final Object[] toArray() {
        Object[] array = new Object[this.size];
        Iterator iterator = this.iterator();
        int index = 0;
        while (iterator.hasNext()) array[index++] = iterator.next();
        return array;
    }

    @Override
    public String toString() {
        NodeIterator iterator = new NodeIterator(this);
        ArrayList<String> items = new ArrayList<>();
        while (iterator.hasNext()) {
            Object value = iterator.next();
            items.add(String.format("'%s'", value != null ? value.toString() : "null"));
        }
        return String.format("[%s]", String.join(", ", items));
    }

    public final Object[] toArray(Object[] template) {
        Object[] array;
        // Follows the Collection.toArray contract. A template that is too small yields a new array
        // of its component type, and a larger one gets null just past the last element.
        if (template.length < this.size) {
            array = (Object[]) Array.newInstance(template.getClass().getComponentType(), this.size);
        }
        else {
            if (template.length > this.size) template[this.size] = null;
            array = template;
        }
        Iterator iterator = this.iterator();
        int index = 0;
        while (iterator.hasNext()) array[index++] = iterator.next();
        return array;
    }
    // endregion



    protected static class NodeIterator implements Iterator {
        private Node next;
        /**
         * Starts at the head as it was at creation and then follows live links, so changes made
         * during iteration show through.
         */
        protected NodeIterator(NodeList collection) { this.next = headOf(collection); }

        @Override
        public boolean hasNext() { return this.next != null; }

        @Override
        public Object next() {
            Node current = this.next;
            this.next = this.next.getNext();
            return current.getValue();
        }
    }
}
