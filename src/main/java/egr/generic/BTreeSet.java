/*
 * Implements a sorted set as a B-tree in which every node other than the root holds between D and
 * 2D keys in a fixed array, kept in ascending order by a comparator or by natural ordering.
 * Lookups walk down from the root by binary search, where a miss yields the child to descend into.
 * Insertion descends to a leaf and passes Split records back up, so a full node splits around a
 * middle key and a split root grows a new root above it. Removal takes a key out of a leaf, moving
 * a leaf key up to replace a deleted internal key, then rebalances upward by borrowing from or
 * merging with a sibling. The iterator walks keys in order through parent links and shares a
 * modification counter with the set to detect outside changes.
 */
package egr.generic;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A sorted set backed by a B-tree with order D = 32. In a nonempty tree, the number of children of an
 * internal node equals the number of keys plus one.
 *
 * @param <E> the object type of elements this tree contains
 */
public final class BTreeSet<E> extends AbstractSet<E> {

    /**
     * Minimum key count of a non-root node and half the capacity; a node splits when a key arrives
     * while it already holds D2 = 64 keys.
     */
    private static final int	D = 32;
    /**
     * Size of every key array; an internal node also has D2 + 1 child slots.
     */
    private static final int	D2 = D * 2;

    /**
     * Null means natural ordering; passing null to Arrays.binarySearch makes it compare elements
     * as Comparable.
     */
    private final Comparator<? super E> m_comparator;
    /**
     * Null when the set is empty, which remove asserts; the root is the only node with a null
     * parent and the only one allowed fewer than D keys.
     */
    private       Node                 m_root;
    private       int                  m_size;
    /**
     * Incremented by each successful add, remove, clear and iterator removal; iterators compare it
     * with their own copy.
     */
    private       int                  m_modCount;

    /**
     * Returned by insert when the key was added without a split; its null mid tells it apart from
     * a real split, while a null Split result means the key was already present.
     */
    private static final Split NO_SPLIT = new Split(null, null, null);

    //************************************************************************************************
    // Constructors

    /**
     * Instantiates a B-tree set that uses the elements <em>natural ordering</em>.
     *
     * All elements inserted into the tree must implement the <tt>{@link Comparable}</tt> interface.
     * Furthermore, all such elements must be <em>mutually comparable</em>: <tt>e1.compareTo(e2)</tt>
     * must not throw a <tt>ClassCastException</tt> for any elements <tt>e1</tt> and
     * <tt>e2</tt> in the B-tree set. If the user attempts to add an element to
     * the B-tree that violates this constraint then <tt>add</tt> call will throw a
     * <tt>ClassCastException</tt>.
     */
    public BTreeSet() {
        // The cast selects the comparator constructor with a null comparator, which means natural
        // ordering.
        this((Comparator<E>) null);
    }

    /**
     * Instantiates a B-tree set that uses a specified comparator for ordering.
     *
     * <p>If the custom comparators is <code>null</code> natural ordering is used.
     * All elements inserted into the tree must define the same comparator.
     * Furthermore, all such elements must be <em>mutually comparable</em>: <tt>cmp.compare(e1, e2)</tt>
     * must not throw a <tt>ClassCastException</tt> for any elements <tt>e1</tt> and
     * <tt>e2</tt> in the B-tree set. If the user attempts to add an element to
     * the B-tree that violates this constraint then <tt>add</tt> call will throw a
     * <tt>ClassCastException</tt>.
     */
    public BTreeSet(final Comparator<E> comparator) {

        m_comparator = comparator;
    }

    //************************************************************************************************
    // Public interface

    /**
     * Returns the number of elements in this set.
     *
     * @return the number of elements in this set
     */
    @Override
    public int size() {

        return m_size;
    }

    /**
     * Returns <code>true</code> if this set contains no elements.
     *
     * @return <code>true</code> if this set contains no elements
     */
    @Override
    public boolean isEmpty() {

        return m_size == 0;
    }

    /**
     * Returns <code>true</code> if this set contains the specified element.
     */
    @Override
    public boolean contains (final Object element) {

        // Null elements are rejected with NullPointerException before any search.
        checkArgumentNonNull(element);
        Node node = m_root;

        while (node != null) {

            // A nonnegative result is the key's index in this node; otherwise -1 - i is the
            // insertion point, which is also the index of the child whose range holds the element,
            // e.g. -3 means child 2. A leaf returns null as its child, ending the loop.
            final int i = node.bsearch(element);

            if (i >= 0) return true;
            node = node.getChildNode( -1 - i );
        }

        return false;
    }

    /**
     * Returns an iterator over the elements in this set.
     */
    @Override
    public Iterator<E> iterator() {

        return new Iter<>(this);
    }

    /**
     * Adds the specified element to this set if not already present. If this set already contains the
     * element, the call leaves the set unchanged and returns <code>false</code>.
     *
     * @param element element to be added to this set
     *
     * @return <code>true</code> if this set did not already contain the specified element
     */
    @Override
    public boolean add (final E element) {

        // With no root there is no existing key to compare against, so checkArgumentType compares
        // the element with itself to raise the exception a wrong-typed element would cause.
        if (m_root == null) {

            checkArgumentType(element);
            m_root = new LeafNode(this, element);
        }
        else {
            checkArgumentNonNull(element);
            // A null result means a duplicate, NO_SPLIT means inserted in place, and a Split with
            // a mid key means the old root split into two halves.
            final Split split = m_root.insert(element);

            if (split == null) return false;
            // The new root holds only the mid key with the two halves as children, so the tree
            // grows one level at the top.
            if (split.mid != null) m_root = new InternalNode(this, split);
        }

        m_size++;
        m_modCount++;
        return true;
    }

    /**
     * Removes the specified element from this set if present.
     *
     * @param element object to be removed from this set, if present
     *
     * @return <code>true</code> if this set contained the specified element
     */
    @Override
    public boolean remove (final Object element) {

        final Node root = m_root;

        // As in add, an empty set still checks the argument's type so a bad argument fails the
        // same way whether or not the set has elements.
        if (root == null) {

            checkArgumentType(element);
            return false;
        }

        // Rebalancing during the node removal may replace or clear m_root through setRoot.
        if (!root.remove(element)) return false;

        m_size--;
        m_modCount++;
        // An emptied root leaf sets the root to null, and an internal root left with no keys is
        // replaced by its single child.
        assert (m_root == null) == (m_size == 0);
        return true;
    }

    @Override
    public void clear() {

        // Dropping the root discards every node at once; bumping m_modCount makes live iterators
        // fail on their next step.
        m_root = null;
        m_size = 0;
        m_modCount++;
    }

    //************************************************************************************************
    // Non-public implementation

    private void setRoot (final Node newRoot) {

        // Clearing the parent makes the promoted node act as root, since rebalance treats a null
        // parent as the root, which may hold fewer than D keys.
        if (newRoot != null) newRoot.parent = null;
        m_root = newRoot;
    }

    /**
     * Returns the index of searchKey among the first size keys, or -(insertion point) - 1 when
     * absent.
     */
    private int binarySearch (final Object[] keys, final int size, final Object searchKey) {

        return Arrays.binarySearch(keys, 0, size, searchKey, (Comparator<Object>) m_comparator);
    }

    /**
     * Used only by validate to check ordering within and across nodes.
     */
    @SuppressWarnings("unchecked")
    private int compare (final Object key1, final Object key2) {

        final Comparator<? super E> comparator = m_comparator;
        return (comparator != null) ? comparator.compare((E) key1, (E) key2) : ((Comparable<Object>) key1).compareTo(key2);
    }

    private void checkArgumentNonNull (final Object element) {

        Objects.requireNonNull(element);
    }

    /**
     * Compares the element with itself only to surface a ClassCastException or
     * NullPointerException when no other key exists to compare against; the result is ignored.
     */
    private void checkArgumentType (final Object element) {

        final Comparator<? super E> comparator = m_comparator;

        if (comparator == null) {
            @SuppressWarnings("unchecked")
            final Comparable<Object> cmp = (Comparable<Object>) element;
            cmp.compareTo(element);
        }
        else {
            @SuppressWarnings("unchecked")
            final Comparator<E> cmp = (Comparator<E>) comparator;
            Objects.requireNonNull(element);
            cmp.compare((E) element, (E) element);
        }
    }

    /**
     * Same descent as contains, but returns the node and index of the match, or null if absent;
     * iterator removal uses it to relocate its next element after rebalancing has moved keys.
     */
    private Position findPosition (final Object element) {

        Node node = m_root;

        while (node != null) {

            final int i = node.bsearch(element);
            if (i >= 0) return new Position(node, i);
            node = node.getChildNode( -1 - i );
        }

        return null;
    }

    /**
     * The largest element is the last key of the rightmost leaf; iterator removal uses it when
     * iteration has ended, since the last returned element was then the maximum.
     */
    private Position findLast() {

        final Node root = m_root;
        if (root == null) return null;

        final LeafNode leaf = getRightmostLeaf(root);
        return new Position(leaf, leaf.numKeys - 1);
    }

    /**
     * Returns the leaf holding the smallest key of node's subtree by following the first child at
     * each level.
     */
    private static LeafNode getLeftmostLeaf (Node node) {

        while (!(node instanceof LeafNode)) node = node.getChildNode(0);
        return (LeafNode) node;
    }

    /**
     * Mirror of getLeftmostLeaf through the last child, child numKeys, reaching the subtree's
     * largest key.
     */
    private static LeafNode getRightmostLeaf (Node node) {

        while (!(node instanceof LeafNode)) node = node.getChildNode(node.numKeys);
        return (LeafNode) node;
    }

    //************************************************************************************************
    // Nested classes

    /**
     * A position of a data item in the B-tree.
     */
    private static class Position {

        /**
         * Together with index this names one key slot in a node.
         */
        Node          node;
        int           index;

        Position() {
        }

        Position (final Node node, final int index) {

            this.node = node;
            this.index = index;
        }

        /**
         * Copies node and index from dst, used to move an iterator to a relocated key.
         */
        void set (final Position dst) {

            this.node = dst.node;
            this.index = dst.index;
        }
    }

    private static final class Split {

        /**
         * left and right are the two halves of a split node and mid is the key moved up between
         * them; a null mid marks NO_SPLIT.
         */
        final Node   left;
        final Object mid;
        final Node   right;

        Split (final Node left, final Object mid, final Node right) {

            this.left = left;
            this.mid = mid;
            this.right = right;
        }
    }

    /**
     * Base class for leaf and internal nodes.
     */
    private static abstract class Node {

        /**
         * Back reference to the owning set, used for comparisons, root replacement and position
         * lookups.
         */
        final BTreeSet<?> tree;
        /**
         * Null only for the root; rebalance and iteration climb through it, and setChild and
         * append keep it in step with the parent's children array.
         */
        InternalNode      parent;
        /**
         * Keys 0 to numKeys - 1 are in strictly ascending order.
         */
        final Object[]    keys = new Object[D2];
        int               numKeys;

        Node (final BTreeSet<?> tree) {

            this.tree = tree;
        }

        Node (final BTreeSet<?> tree, final Object key) {

            this.tree = tree;
            this.keys[0] = key;
            this.numKeys = 1;
        }

        /**
         * Searches only the used slots 0 to numKeys - 1, with the result encoding of binarySearch.
         */
        final int bsearch (final Object key) {

            return tree.binarySearch(keys, numKeys, key);
        }

        abstract Node getChildNode (int i);

        /**
         * Returns the position of the key just before slot i of this node, or null if there is
         * none; the iterator uses it to find the element it last returned.
         */
        abstract Position findPreviousKey (int i);

        /**
         * Moves the iterator from its current key in this node to the next key in order.
         */
        abstract void advance (final Iter<?> it);

        /**
         * Returns null on a duplicate, NO_SPLIT when inserted in place, or the halves and mid key
         * when this node split.
         */
        abstract Split insert (Object key);

        abstract boolean remove (Object key);

        /**
         * Removes the key at index i, then rebalances if a node falls below D keys.
         */
        abstract void remove (int i);

        /**
         * Same as remove(int), but keeps position p on the same element while keys move.
         */
        abstract void remove (int i, Position p);

        /**
         * Called when this node has dropped to D - 1 keys, or on the root so an empty root can be
         * collapsed.
         */
        abstract void rebalance();

        /**
         * Checks the invariants recursively, throwing AssertionError on a violation, and returns
         * the smallest and largest key of the subtree.
         */
        abstract Pair<Object, Object> validate (Node parent);
    }

    private static final class InternalNode extends Node {

        /**
         * Child i holds the keys between keys[i - 1] and keys[i]; slots 0 to numKeys are used.
         */
        final Node[] children = new Node[D2 + 1];

        InternalNode (final BTreeSet<?> tree) {

            super(tree);
        }

        /**
         * Builds a new root from a root split: one key with the two halves as its children.
         */
        InternalNode (final BTreeSet<?> tree, final Split split) {

            super(tree);
            setChildNodes(0, split);
            numKeys = 1;
        }

        @Override
        Node getChildNode (final int i) {

            assert i <= numKeys;
            return children[i];
        }

        /**
         * The key before separator i is the largest key of its left subtree, children[i].
         */
        @Override
        Position findPreviousKey (final int i) {

            final LeafNode leaf = getRightmostLeaf( children[i] );
            return new Position(leaf, leaf.numKeys - 1);
        }

        @Override
        void advance (final Iter<?> it) {

            // After returning key it.index here, the next key is the smallest in the subtree to
            // its right, children[it.index + 1].
            final LeafNode leaf = getLeftmostLeaf( children[it.index + 1] );
            it.node = leaf;
            it.index = 0;
        }

        @Override
        Split insert (final Object key) {

            // A key found at this level is already in the set.
            final int index = bsearch(key);
            if (index >= 0) return null;

            final int i = -1 - index;
            final Split split = children[i].insert(key);
            if (split == null) return null;

            // Only a real split of the child changes this node; overflow either absorbs it or
            // splits this node in turn.
            return (split.mid == null) ? split : overflow(i, split);
        }

        @Override
        boolean remove (final Object key) {

            final int index = bsearch(key);

            if (index < 0) {

                // -1 - index is the child whose range would hold the key.
                return children[-1 - index].remove(key);
            }
            else {
                remove(index);
                return true;
            }
        }

        @Override
        void remove (final int index) {

            assert index >= 0 && index < numKeys;

            // Deleting a separator directly would leave two children with no key between them, so
            // its in-order predecessor, the last key of the rightmost leaf in the left subtree,
            // moves into its place and that leaf is rebalanced instead.
            final LeafNode leaf = getRightmostLeaf( children[index] );
            keys[index] = leaf.removeLastKey();

            if (leaf.numKeys < D) leaf.rebalance();
        }

        @Override
        void remove (final int index, final Position pos) {

            assert index >= 0 && index < numKeys;
            assert pos.node != this || pos.index != index;

            final LeafNode leaf = getRightmostLeaf( children[index] );
            keys[index] = leaf.removeLastKey();

            // After removeLastKey, leaf.numKeys is the index the moved key held, so an iterator
            // whose next element was that key follows it to this node.
            if (pos.node == leaf && pos.index == leaf.numKeys) {

                pos.node = this;
                pos.index = index;
            }

            // Rebalancing can shift keys into other nodes or merge this leaf away, so the
            // iterator's next element is read first and looked up again by value afterwards.
            if (leaf.numKeys < D) {

                final Object element = pos.node.keys[pos.index];
                leaf.rebalance();
                pos.set( tree.findPosition(element) );
            }
        }

        @Override
        void rebalance() {

            final InternalNode parent = this.parent;

            if (parent == null) { // promote the sub root node as the tree root?

                // An internal root with no keys has one child left after a merge, which becomes
                // the new root; a nonempty root may keep fewer than D keys.
                if (numKeys == 0) tree.setRoot( children[0] );
                return;
            }

            // A non-root node is rebalanced right after losing one key below the minimum D.
            assert numKeys == D - 1;

            final int index = parent.findChildNode(this);
            // Siblings of an internal node are internal too, which the cast relies on.
            final InternalNode ns = (index < parent.numKeys) ? (InternalNode) parent.children[index + 1] : null;  // next sibling

            // Rotation through the parent: separator parent.keys[index] drops to the end of this
            // node together with the sibling's first child, and the sibling's first key becomes
            // the new separator, keeping in-order sequence.
            if (ns != null && ns.numKeys > D) {

                final Pair<Object, Node> kc = ns.removeFirstKeyAndChild();
                appendKeyAndChild(parent.keys[index], kc.getSecond());
                parent.keys[index] = kc.getFirst();
                return;
            }

            final InternalNode ps = (index > 0) ? (InternalNode) parent.children[index - 1] : null; // previous sibling

            // Mirror rotation from the previous sibling: separator index - 1 moves to the front
            // here with the sibling's last child, and the sibling's last key goes up.
            if (ps != null && ps.numKeys > D) {

                final Pair<Object, Node> kc = ps.removeLastKeyAndChild();
                prependKeyAndChild(parent.keys[index - 1], kc.getSecond());
                parent.keys[index - 1] = kc.getFirst();
                return;
            }

            // Neither sibling can spare a key, so the left node of the pair absorbs the separator
            // and the right node: D - 1 keys, the separator and D keys give exactly D2, e.g. 31 +
            // 1 + 32 = 64, and the parent drops the right node.
            if (ns != null) {

                assert ns.numKeys == D;
                append(parent.removeKeyAndRightChild(index), ns);// append the next sibling to here
                assert numKeys == D2;
            } else {

                assert ps != null && ps.numKeys == D;
                ps.append(parent.removeKeyAndRightChild(index - 1), this);// append here to previous sibling
                assert ps.numKeys == D2;
            }

            // The parent lost a key and a child in the merge, so the shortfall can propagate up to
            // the root.
            if (parent.numKeys < D) parent.rebalance();
        }

        @Override
        Pair<Object, Object> validate (final Node parent) {

            // Every node has at least one key and at most D2, and only the root may have fewer
            // than D.
            assert this.parent == parent;
            assert numKeys > 0 && numKeys <= D2;
            assert numKeys >= D || this.parent == null;

            for (int i = 1; i < numKeys; i++) {

                if (tree.compare(keys[i - 1], keys[i]) >= 0) throw new AssertionError();
            }

            ArrayList<Pair<Object,Object>> pairs = new ArrayList<>(numKeys + 1);

            // Each child's range must lie strictly between its neighbouring separators: the
            // largest key of child i below keys[i] and the smallest key of child i + 1 above it.
            for (int i = 0; i <= numKeys; i++) pairs.add( children[i].validate(this) );
            for (int i = 0; i < numKeys; i++) {

                if (tree.compare(pairs.get(i).getSecond(), keys[i]) >= 0) throw new AssertionError();
                if (tree.compare(keys[i], pairs.get(i + 1).getFirst()) >= 0) throw new AssertionError();
            }

            return new Pair(pairs.get(0).getFirst(), pairs.get(pairs.size() - 1).getSecond());
        }

        /**
         * Identity scan over the numKeys + 1 children; an AssertionError means the child's parent
         * link is out of step with this node.
         */
        int findChildNode (final Node child) {

            final Node[] children = this.children;
            final int cnt = numKeys + 1;

            for (int i = 0; i < cnt; i++) if (children[i] == child) return i;
            throw new AssertionError();
        }

        /**
         * Removes the key at the given position together with its right child.
         *
         * @param i key position
         *
         * @return the removed key
         */
        Object removeKeyAndRightChild (final int i) {

            assert i >= 0 && i < numKeys;

            final Object key = keys[i];

            // Pre-decrementing numKeys makes the copy length the count of keys after i; e.g. with
            // 3 keys and i = 1, keys[2] moves to keys[1] and numKeys becomes 2.
            System.arraycopy(keys, i + 1, keys, i, --numKeys - i);
            keys[numKeys] = null;

            final Node[] children = this.children;
            // The right child of key i sits at slot i + 1, so children from i + 2 shift down one;
            // in the example children[3] moves to children[2] and slot 3 is cleared.
            System.arraycopy(children, i + 2, children, i + 1, numKeys - i);
            children[numKeys + 1] = null;

            return key;
        }

        /**
         * Inserts the split result of the child at index i into this node. This node splits if it was full.
         *
         * @param i     child position
         * @param split split of the child to be attached to this node
         *
         * @return the split of this node, or NO_SPLIT if this node did not split
         */
        private Split overflow (final int i, final Split split) {

            // A node already holding D2 keys cannot fit the extra key and child, so it splits;
            // otherwise the split is inserted in place and NO_SPLIT is returned.
            return (numKeys == D2) ? split(i, split) : replaceChild(i, split);
        }

        /**
         * The full node plus the incoming key gives 65 keys: 32 stay here, 32 go to a new sibling
         * and one moves up as mid. Which key moves up depends on whether the split child i lies
         * left of, right of, or at the middle child D.
         */
        private Split split (final int i, final Split split) {

            final Object mid;
            final InternalNode sibling;

            if (i < D) {

                // For i < D the incoming key belongs in the left half: keys[31] goes up, keys 32
                // to 63 and children 32 to 64 move out, and the 31 keys left become 32 after the
                // insertion.
                mid = keys[D - 1];
                sibling = split(D - 1);

                replaceChild(i, split);
            }
            else
            if (i > D) {

                // For i > D, keys[32] goes up; this node keeps 32 keys, the sibling gets keys 33
                // to 63 and children 33 to 64, and child i becomes sibling child i - 33, where the
                // insertion gives it 32 keys.
                mid = keys[D];
                sibling = split(D);

                sibling.replaceChild(i - (D + 1), split);
            }
            else {

                // For i = D the split child's own mid key is the middle of all 65, so it goes up.
                // split(D - 1) moves keys 32 to 63 and children 32 to 64 out and clears keys[31],
                // so that key is saved and restored; the halves then take child slot 32 here and
                // slot 0 in the sibling, replacing the old child that split.
                final Object last = keys[D - 1];
                sibling = split(D - 1);
                sibling.setChild(0, split.right);// the split's right half becomes the sibling's first child

                keys[D - 1] = last;
                setChild(D, split.left);
                numKeys++;

                mid = split.mid;
            }

            return new Split(this, mid, sibling);
        }

        /**
         * Moves the keys and children after splitIndex into a new sibling and clears
         * keys[splitIndex], which callers read first as mid or restore. Requires a full node.
         */
        private InternalNode split (final int splitIndex) {

            assert numKeys == D2;
            final InternalNode sibling = new InternalNode(tree);

            final Object[] keys = this.keys;
            final Object[] tk = sibling.keys;

            keys[splitIndex] = null; // mid key

            for (int pos = splitIndex + 1, next = 0, max = D2; pos < max; pos++, next++) {

                tk[next] = keys[pos];
                keys[pos] = null;

                // Child pos is the right child of key pos, so each key moves with its right child.
                final Node right = removeChild(pos);
                sibling.setChild(next, right);
            }

            // The final child, children[D2], follows the last moved key; with splitIndex 31 it
            // lands at sibling child 32.
            final int end = D2 - 1 - splitIndex;
            sibling.setChild(end, removeChild(D2));

            this.numKeys = splitIndex;
            sibling.numKeys = end;

            return sibling;
        }

        /**
         * Used when borrowing from a next sibling with more than D keys; the copy of numKeys slots
         * moves children 1 to numKeys down to 0 to numKeys - 1.
         */
        private Pair<Object, Node> removeFirstKeyAndChild() {

            assert numKeys > D;

            final Object[] keys = this.keys;
            final int numKeys = this.numKeys;

            final Node[] children = this.children;
            final Node child = children[0];

            System.arraycopy(children, 1, children, 0, numKeys);
            children[numKeys] = null;

            final Object key = keys[0];

            System.arraycopy(keys, 1, keys, 0, numKeys - 1);
            keys[numKeys - 1] = null;

            this.numKeys = numKeys - 1;

            return new Pair(key, child);
        }

        /**
         * Takes the last key and the child to its right, used when borrowing from a previous
         * sibling.
         */
        private Pair<Object, Node> removeLastKeyAndChild() {

            assert numKeys > D;

            final Object[] keys = this.keys;
            final int numKeys = this.numKeys;

            final Node[] children = this.children;
            final Node child = children[numKeys];
            children[numKeys] = null;

            final Object key = keys[numKeys - 1];
            keys[numKeys - 1] = null;

            this.numKeys = numKeys - 1;

            return new Pair(key, child);
        }

        /**
         * The appended child goes to the right of the appended key, at the new numKeys.
         */
        private void appendKeyAndChild (final Object key, final Node child) {

            assert numKeys < D2;
            keys[numKeys++] = key;
            setChild(numKeys, child);
        }

        private void prependKeyAndChild (final Object key, final Node child) {

            assert numKeys < D2;
            System.arraycopy(keys, 0, keys, 1, numKeys);
            keys[0] = key;
            numKeys++;
            // numKeys is already incremented, so the copy moves all old numKeys + 1 children up
            // one slot, freeing slot 0.
            System.arraycopy(children, 0, children, 1, numKeys);

            setChild(0, child);
        }

        /**
         * Puts the split's mid at key i with its halves at children i and i + 1, shifting later
         * keys and children right by one; overflow calls it only when a key slot is free.
         */
        private Split replaceChild (final int i, final Split split) {

            final Object[] keys = this.keys;
            final int numKeys = this.numKeys;
            final Node[] children = this.children;

            System.arraycopy(keys, i, keys, i + 1, numKeys - i);    // we assume that numKeys < keys.length
            System.arraycopy(children, i + 1, children, i + 2, numKeys - i); // ditto

            keys[i] = split.mid;
            setChild(i, split.left);
            setChild(i + 1, split.right);
            this.numKeys = numKeys + 1;

            return NO_SPLIT;
        }

        private void setChildNodes (final int i, final Split split) {

            keys[i] = split.mid;
            setChild(i, split.left);
            setChild(i + 1, split.right);
        }

        /**
         * Appends the separator and the right sibling's keys and children to this node and
         * re-parents the moved children; the caller has already removed the sibling from the
         * parent. With n keys here and src there, dst ends at n + src + 2, so numKeys becomes n +
         * 1 + src.
         */
        private void append (final Object key, final InternalNode right) {

            int dst = this.numKeys;
            int src = right.numKeys;

            assert dst + 1 + src <= D2;

            this.keys[dst++] = key;
            System.arraycopy(right.keys, 0, this.keys, dst, src);

            final Node[] tc = this.children;
            final Node[] sc = right.children;

            for (int i = 0; i <= src; i++, dst++) {

                final Node child = sc[i];
                tc[dst] = child;
                child.parent = this;
            }

            this.numKeys = dst - 1;
        }

        /**
         * Sets the slot and the child's parent link together, since rebalance and iteration climb
         * parent links.
         */
        private void setChild (final int i, final Node child) {

            this.children[i] = child;
            child.parent = this;
        }

        /**
         * Clears the slot so this node no longer refers to a child that moved to a sibling.
         */
        private Node removeChild (final int i) {

            final Node[] children = this.children;
            final Node child = children[i];
            children[i] = null;
            return child;
        }
    }

    private static final class LeafNode extends Node {

        LeafNode (final BTreeSet<?> tree) {

            super(tree);
        }

        LeafNode (final BTreeSet<?> tree, final Object key) {

            super(tree, key);
        }

        @Override
        Node getChildNode (final int i) {

            // The null ends the downward loops in contains and findPosition.
            return null;
        }

        /**
         * With i > 0 the previous key is i - 1 in this leaf. At i = 0 it climbs while the subtree
         * is a first child, and the separator just left of it, parent key i - 1, is the
         * predecessor; climbing out of the root returns null, meaning no smaller key exists.
         */
        @Override
        Position findPreviousKey (int i) {

            Node node = this;

            while (i == 0) {

                final InternalNode parent = node.parent;
                if (parent == null) return null;

                i = parent.findChildNode(node);
                node = parent;
            }

            return new Position(node, i - 1);
        }

        @Override
        void advance (final Iter<?> it) {

            // Past the leaf's last key, it climbs until a subtree is not its parent's last child;
            // the separator right after it, parent key i, is next. Climbing out of the root means
            // the leaf held the maximum, and the iterator ends with node null and index -1.
            int i = it.index + 1;

            if (i == numKeys) {

                Node node = this;

                while (true) {

                    final InternalNode parent = node.parent;

                    if (parent == null) {
                        it.node = null;
                        i = -1;
                        break;
                    }

                    i = parent.findChildNode(node);

                    if (i < parent.numKeys) {
                        it.node = parent;
                        break;
                    }

                    node = parent;
                }
            }

            it.index = i;
        }

        @Override
        Split insert (final Object key) {

            final int index = bsearch(key);
            // The key is already in the set.
            if (index >= 0) return null;

            final int i = -1 - index;
            final int cnt = numKeys;
            // A full leaf cannot shift in place, so it splits around the new key.
            if (cnt == D2) return split(i, key);

            final Object[] keys = this.keys;
            // Shifts keys i to cnt - 1 right by one to open slot i.
            System.arraycopy(keys, i, keys, i + 1, cnt - i);
            keys[i] = key;
            this.numKeys = cnt + 1;
            return NO_SPLIT;
        }

        @Override
        boolean remove (final Object key) {

            final int index = bsearch(key);
            if (index < 0) return false;
            remove(index);
            return true;
        }

        @Override
        void remove (final int index) {

            assert index >= 0 && index < numKeys;

            final Object[] keys = this.keys;
            System.arraycopy(keys, index + 1, keys, index, --numKeys - index);

            // Falling below D triggers rebalance; for a root leaf this only has an effect once it
            // is empty.
            if (numKeys < D) rebalance();
        }

        @Override
        void remove (final int index, final Position pos) {

            assert index >= 0 && index < numKeys;
            assert pos.node != this || pos.index != index;

            final Object[] keys = this.keys;
            System.arraycopy(keys, index + 1, keys, index, --numKeys - index);

            // Keys after the removed one shift left, so an iterator index in this leaf past it
            // moves down with its element.
            if (pos.node == this && pos.index > index) pos.index--;

            // Rebalancing may move the iterator's next element to another node, so it is looked up
            // again by value.
            if (numKeys < D) {

                final Object element = pos.node.keys[pos.index];
                rebalance();
                pos.set( tree.findPosition(element) );
            }
        }

        @Override
        void rebalance() {

            final InternalNode parent = this.parent;

            if (parent == null) { // an empty root leaf leaves the tree empty

                if (numKeys == 0) tree.setRoot(null);
                return;
            }

            assert numKeys == D - 1;

            final int index = parent.findChildNode(this);
            final LeafNode ns = (index < parent.numKeys) ? (LeafNode) parent.children[index + 1] : null;  // next sibling

            // The separator parent.keys[index] moves to the end of this leaf and the next
            // sibling's first key replaces it, keeping order.
            if (ns != null && ns.numKeys > D) {

                keys[numKeys++] = parent.keys[index];
                parent.keys[index] = ns.removeFirstKey();
                return;
            }

            final LeafNode ps = (index > 0) ? (LeafNode) parent.children[index - 1] : null; // previous sibling

            if (ps != null && ps.numKeys > D) {

                // Opens slot 0 for the separator and counts it; the previous sibling's last key
                // becomes the new separator.
                System.arraycopy(keys, 0, keys, 1, numKeys++);
                keys[0] = parent.keys[index - 1];
                parent.keys[index - 1] = ps.removeLastKey();
                return;
            }

            // Merging gives D - 1 + 1 + D keys, 31 + 1 + 32 = 64 for D = 32.
            if (ns != null) {

                assert ns.numKeys == D;

                append(parent.removeKeyAndRightChild(index), ns);// append the next sibling to here
                assert numKeys == D2;
            }
            else {
                assert ps != null && ps.numKeys == D;

                ps.append(parent.removeKeyAndRightChild(index - 1), this);// append here to previous sibling
                assert ps.numKeys == D2;
            }

            if (parent.numKeys < D) parent.rebalance(); // parent has too few keys, rebalance...
        }

        @Override
        Pair<Object, Object> validate (final Node parent) {

            assert this.parent == parent;
            assert numKeys > 0 && numKeys <= D2;
            assert numKeys >= D || this.parent == null;

            for (int i = 1; i < numKeys; i++) {

                if (tree.compare(keys[i - 1], keys[i]) >= 0) throw new AssertionError();
            }

            return new Pair<>(keys[0], keys[numKeys - 1]);
        }

        /**
         * Spreads the 64 keys plus the new one as 32 in this leaf, one mid and 32 in a new right
         * sibling, choosing mid by where insPos falls relative to D.
         */
        private Split split (final int insPos, final Object key) {

            final Object mid;
            final Object[] keys = this.keys;
            final LeafNode sibling = new LeafNode(tree);
            final Object[] tk = sibling.keys;

            // E.g. insPos 40: keys[32] goes up, keys 33 to 39 fill sibling slots 0 to 6, the new
            // key takes slot 7 and keys 40 to 63 fill slots 8 to 31.
            if (insPos > D) {

                mid = keys[D];
                System.arraycopy(keys, D + 1, tk, 0, insPos - (D + 1));
                tk[insPos - (D + 1)] = key;
                System.arraycopy(keys, insPos, tk, insPos - D, D2 - insPos);
            }
            else {
                // At insPos D the new key is itself the middle of the 65, so it goes up without
                // being stored here.
                if (insPos == D) {

                    mid = key;
                }
                else {
                    // E.g. insPos 10: keys[31] goes up, keys 10 to 30 shift to 11 to 31 and the
                    // new key takes slot 10.
                    mid = keys[D - 1];
                    System.arraycopy(keys, insPos, keys, insPos + 1, D - (insPos + 1));
                    keys[insPos] = key;
                }

                // In both cases below D the sibling receives keys 32 to 63.
                System.arraycopy(keys, D, tk, 0, D);
            }

            // Clears the upper half, which now lives in the sibling.
            Arrays.fill(keys, D, D2, null);
            sibling.numKeys = D;
            this.numKeys = D;

            return new Split(this, mid, sibling);
        }

        /**
         * Used by a left neighbour borrowing from this leaf; shifts the remaining keys down one.
         */
        private Object removeFirstKey() {

            assert numKeys != 0;

            final Object[] keys = this.keys;
            final int numKeys = this.numKeys;

            final Object key = keys[0];

            System.arraycopy(keys, 1, keys, 0, numKeys - 1);
            keys[numKeys - 1] = null;

            this.numKeys = numKeys - 1;
            return key;
        }

        /**
         * Used by predecessor replacement and by a right neighbour borrowing from this leaf.
         */
        private Object removeLastKey() {

            assert numKeys != 0;

            final Object[] keys = this.keys;
            final int numKeys = this.numKeys;

            final Object key = keys[numKeys - 1];
            keys[numKeys - 1] = null;

            this.numKeys = numKeys - 1;
            return key;
        }

        /**
         * Appends the separator and the right leaf's keys: n + 1 + src keys in all; the caller has
         * already removed the right leaf from the parent.
         */
        private void append (final Object key, final LeafNode right) {

            int dst = this.numKeys;
            int src = right.numKeys;

            assert dst + 1 + src <= D2;

            this.keys[dst++] = key;
            System.arraycopy(right.keys, 0, this.keys, dst, src);

            this.numKeys = dst + src;
        }
    }

    /**
     * An iterator over the elements of the immediate collection in ascending order.
     *
     * @see Iterator
     */
    private static final class Iter<E> extends Position implements Iterator<E> {

        private final BTreeSet<?> tree;
        /**
         * Set by each returned element and cleared by remove, allowing one removal per returned
         * element.
         */
        private       boolean     mayRemove;
        /**
         * Copied from the set at creation and after each own removal; a mismatch means the set
         * changed outside this iterator.
         */
        private       int         expModCount;// expected modCount

        /**
         * node and index, inherited from Position, mark the next element to return; index -1 means
         * iteration has ended.
         */
        Iter (final BTreeSet<?> tree) {

            this.tree = tree;
            this.expModCount = tree.m_modCount;

            Node root = tree.m_root;

            // An empty set starts exhausted; otherwise the smallest key, index 0 of the leftmost
            // leaf, comes first.
            if (root == null) this.index = -1;
            else              this.node = getLeftmostLeaf(root);
        }

        @Override
        public boolean hasNext() {

            return index >= 0;
        }

        @Override
        public E next() {

            if (index < 0) throw new NoSuchElementException();
            return nextElement();
        }

        @Override
        public void remove() {

            if (expModCount != tree.m_modCount) throw new ConcurrentModificationException();
            if (!mayRemove) throw new IllegalStateException();
            mayRemove = false;

            // The last returned element sits just before the iterator's position. After the end it
            // was the maximum; otherwise findPreviousKey locates it, and the position-aware remove
            // keeps this iterator on its next element while keys move.
            if (index == -1) {

                final Position pos = tree.findLast();
                pos.node.remove(pos.index);
            }
            else {
                final Position pos = node.findPreviousKey(index);
                pos.node.remove(pos.index, this);
            }

            // Node removal does not touch the set's counters, so they are adjusted here and the
            // new mod count is adopted so this iterator stays valid.
            tree.m_size--;
            expModCount = ++tree.m_modCount;
        }

        /**
         * Unlike next it does not throw at the end, but each step still checks for concurrent
         * modification.
         */
        @Override
        public void forEachRemaining (final Consumer<? super E> action) {

            while (index >= 0) action.accept( nextElement() );
        }

        @SuppressWarnings("unchecked")
        private E nextElement() {

            if (expModCount != tree.m_modCount) throw new ConcurrentModificationException();

            final Node node = this.node;
            assert index < node.numKeys;

            // The key is read before advance moves the position on to its successor.
            final Object key = node.keys[index];
            node.advance(this);
            mayRemove = true;
            return (E) key;
        }
    }
}
