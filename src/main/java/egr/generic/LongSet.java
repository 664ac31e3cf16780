/*
 * Keeps a sorted set of primitive long keys in a B-tree and exposes it as a Set<Long>. Lookups
 * descend from the root, using a binary search of each node's key array to pick the child. An
 * insert goes down to a leaf, and a full node splits, passing its middle key up to its parent
 * through a Split record; when the root splits, a new root is made. A removal takes the key out of
 * a leaf, or replaces an internal key with its predecessor from a leaf. Underfilled nodes then
 * borrow from or merge with a sibling, up to the root. Each change bumps a modification count that
 * the in-order iterator checks so it can fail fast.
 */
package egr.generic;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

/**
 * Every node except the root holds between D and D2 keys. The boxed overloads unbox their
 * argument, so they need a non-null Long.
 */
public class LongSet
   extends AbstractSet<Long>
{
   /** Min number of keys in a non-root node */
   private static final int D = 32;

   /**
    * Max number of keys in a node; an internal
    * node has 1 more children than keys
    */
   private static final int D2 = 2*D;

   /**
    * A null root means the set is empty; the root is the only node allowed fewer than D keys.
    */
   private Node m_root;
   private int  m_size;
   /**
    * Incremented by add, remove, clear and iterator removal; iterators compare against it.
    */
   private int  m_modCount;

   @Override
   public int size()
   {
      return m_size;
   }

   @Override
   public boolean isEmpty()
   {
      return m_size == 0;
   }

   @Override
   public boolean contains(Object o)
   {
      return contains(((Long)o).longValue());
   }

   /**
    * At each node, bsearch either finds the key or returns -(insertion point)-1, and -index-1 is
    * the child whose keys lie between the neighbouring separators. For example, keys [10, 20] and
    * key 15 give -2, so the search continues in child 1. A leaf returns a null child, which ends
    * the loop.
    */
   public boolean contains(long key)
   {
      for (Node node = m_root; node != null;)
      {
         int index = node.bsearch(key);
         if (index >= 0)
            return true;

         node = node.getChildNode(-index-1);
      }

      return false;
   }

   @Override
   public Iterator<Long> iterator()
   {
      return new Iter(this);
   }

   @Override
   public boolean add(Long key)
   {
      return add(key.longValue());
   }

   /**
    * An empty tree gets a one-key leaf as root. Otherwise insert returns null for a duplicate,
    * NO_SPLIT when the key fit, or a Split when the root overflowed; in that last case a new
    * one-key root over the two halves raises the height by one.
    */
   public boolean add(long key)
   {
      if (m_root == null)
      {
         m_root = new LeafNode(this, key);
      }
      else
      {
         Split split = m_root.insert(key);
         if (split == null)
            return false;
         if (split != NO_SPLIT)
            m_root = new InternalNode(this, split);
      }

      // validate either returns a pair or throws, so the comparison only turns the full-tree check
      // into an expression; it runs only with assertions enabled.
      assert m_root.validate(null) != null;
      ++m_size;
      ++m_modCount;
      return true;
   }

   @Override
   public boolean remove(Object o)
   {
      return remove(((Long)o).longValue());
   }

   /**
    * Rebalancing inside root.remove may replace m_root through setRoot, so m_root is read again in
    * the assertions. Size and count change only when the key was found.
    */
   public boolean remove(long key)
   {
      Node root = m_root;
      if (root == null)
         return false;

      if (!root.remove(key))
         return false;

      // The root becomes null only when the last key goes, because a root leaf is dropped only at
      // zero keys.
      assert (m_root == null) == (m_size == 1);
      assert m_root == null || m_root.validate(null) != null;
      --m_size;
      ++m_modCount;
      return true;
   }

   @Override
   public void clear()
   {
      m_root = null;
      m_size = 0;
      ++m_modCount;
   }

   /**
    * Rebalancing calls this when the root empties. A promoted child must lose its parent link so
    * that upward walks in findPreviousKey, advance and rebalance stop at it.
    */
   private void setRoot(Node root)
   {
      if (root != null)
         root.parent = null;
      m_root = root;
   }

   /**
    * Only a[0..toIndex) is searched, because the slots beyond it hold zeros that are outside the
    * sort order.
    */
   private int binarySearch(long[] a, int toIndex, long key)
   {
      return Arrays.binarySearch(a, 0, toIndex, key);
   }

   /**
    * Same descent as contains, but returns the node and slot, or null if absent. Rotations and
    * merges move keys between nodes, so this relocates an iterator by its key afterwards.
    */
   private Position findPosition(long key)
   {
      for (Node node = m_root; node != null;)
      {
         int index = node.bsearch(key);
         if (index >= 0)
            return new Position(node, index);
         node = node.getChildNode(-index-1);
      }

      return null;
   }

   /**
    * The largest key is the last key of the rightmost leaf. The iterator needs it when it has run
    * off the end and must remove the key it returned last.
    */
   private Position findLast()
   {
      Node root = m_root;
      if (root == null)
         return null;
      LeafNode last = getRightmostLeaf(root);
      return new Position(last, last.numKeys-1);
   }

   /**
    * Following child 0 down to a leaf reaches the subtree's smallest key.
    */
   private static LeafNode getLeftmostLeaf(Node node)
   {
      while (!(node instanceof LeafNode))
         node = node.getChildNode(0);
      return (LeafNode)node;
   }

   /**
    * Following child numKeys, the last child, reaches the subtree's largest key.
    */
   private static LeafNode getRightmostLeaf(Node node)
   {
      while (!(node instanceof LeafNode))
         node = node.getChildNode(node.numKeys);
      return (LeafNode)node;
   }

   /**
    * Compared by identity: insert returns this for a key that fit without overflow, null for a key
    * already present, and any other Split for an overflow the caller must absorb.
    */
   private static final Split NO_SPLIT = new Split(null, 0, null);

   /**
    * left is the original node holding the lower keys, and right is a new sibling. mid moves up;
    * it is greater than every key in left and less than every key in right.
    */
   private static final class Split
   {
      final Node left;
      final long mid;
      final Node right;

      Split(Node left, long mid, Node right)
      {
         this.left = left;
         this.mid = mid;
         this.right = right;
      }
   }

   /**
    * Iter extends this class, so the iterator itself can be passed to remove(int, Position) and
    * adjusted in place.
    */
   private static class Position
   {
      Node node;
      int index;

      Position()
      {
      }

      Position(Node node, int index)
      {
         this.node = node;
         this.index = index;
      }

      void set(Position pos)
      {
         node = pos.node;
         index = pos.index;
      }
   }

   private static final class KeyChildPair
   {
      long key;
      Node child;

      KeyChildPair(long key, Node child)
      {
         this.key = key;
         this.child = child;
      }
   }

   /**
    * keys is allocated at full capacity D2, but only keys[0..numKeys) is meaningful, and those
    * keys are strictly ascending. parent is null only at the root and is kept current by setChild,
    * append and setRoot.
    */
   private static abstract class Node
   {
      final LongSet tree;
      final long[] keys = new long[D2];
      InternalNode parent;
      int numKeys;

      Node(LongSet tree)
      {
         this.tree = tree;
      }

      Node(LongSet tree, long key)
      {
         this.tree = tree;
         keys[0] = key;
         numKeys = 1;
      }

      final int bsearch(long key)
      {
         return tree.binarySearch(keys, numKeys, key);
      }

      abstract Node getChildNode(int index);
      /**
       * findPreviousKey returns the key that comes just before slot index in key order. advance
       * moves an iterator from this node to the following key.
       */
      abstract Position findPreviousKey(int index);
      abstract void advance(Iter iter);

      abstract Split insert(long key);
      abstract boolean remove(long key);
      /**
       * The Position variant keeps the given iterator on the same key while keys shift or move.
       * rebalance restores the minimum fill after an underflow.
       */
      abstract void remove(int index);
      abstract void remove(int index, Position pos);
      abstract void rebalance();

      abstract Pair<Long, Long> validate(Node parent);
   }

   private static final class LeafNode
      extends Node
   {
      LeafNode(LongSet tree)
      {
         super(tree);
      }

      LeafNode(LongSet tree, long firstKey)
      {
         super(tree, firstKey);
      }

      Node getChildNode(int index)
      {
         return null;
      }

      /**
       * Inside a leaf the previous key is at index-1. At index 0 the method climbs to the first
       * ancestor reached through a child slot i > 0, whose key i-1 is the predecessor. Reaching
       * the root still at 0 means no predecessor, so it returns null.
       */
      Position findPreviousKey(int index)
      {
         Node child = this;
         while (index == 0)
         {
            InternalNode parent = child.parent;
            if (parent == null)
               return null;
            index = parent.findChildNode(child);
            child = parent;
         }
         return new Position(child, index-1);
      }

      /**
       * Past the leaf's last key, it climbs until the child is at a slot i < parent.numKeys; the
       * next key is then parent.keys[i]. Leaving the root ends iteration, marked by a null node
       * and index -1.
       */
      void advance(Iter iter)
      {
         int index = iter.index+1;
         if (index == numKeys)
         {
            for (Node child = this;;)
            {
               InternalNode parent = child.parent;
               if (parent == null)
               {
                  iter.node = null;
                  index = -1;
                  break;
               }

               index = parent.findChildNode(child);
               if (index < parent.numKeys)
               {
                  iter.node = parent;
                  break;
               }

               child = parent;
            }
         }

         iter.index = index;
      }

      /**
       * A duplicate returns null. A full leaf splits; otherwise keys[index..numKeys) shifts right
       * by one to open the slot.
       */
      Split insert(long key)
      {
         int index = bsearch(key);
         if (index >= 0)
            return null;

         index = -index-1;
         int numKeys = this.numKeys;
         if (numKeys == D2)
            return split(index, key);

         long[] keys = this.keys;
         System.arraycopy(keys, index, keys, index+1, numKeys-index);
         keys[index] = key;
         this.numKeys = numKeys+1;
         return NO_SPLIT;
      }

      boolean remove(long key)
      {
         int index = bsearch(key);
         if (index < 0)
            return false;

         remove(index);
         return true;
      }

      /**
       * numKeys is decremented inside the arraycopy length. For a root leaf, rebalance acts only
       * once the leaf is empty.
       */
      void remove(int index)
      {
         assert index >= 0 && index < numKeys;
         System.arraycopy(keys, index+1, keys, index,
            --numKeys-index);
         if (numKeys < D)
            rebalance();
      }

      /**
       * If the iterator sits later in this leaf, it steps back one so it keeps the same key. On
       * underflow, the iterator's key is read first because rebalancing may move it, and it is
       * found again afterwards.
       */
      void remove(int index, Position pos)
      {
         assert index >= 0 && index < numKeys;
         assert pos.node != this || pos.index != index;

         System.arraycopy(keys, index+1, keys, index,
            --numKeys-index);
         if (pos.node == this && pos.index > index)
            --pos.index;
         if (numKeys < D)
         {
            long key = pos.node.keys[pos.index];
            rebalance();
            pos.set(tree.findPosition(key));
         }
      }

      /**
       * Called with exactly D-1 keys. The leaf first borrows from a sibling with more than D keys
       * by rotating through the parent. Otherwise the sibling has exactly D keys, and merging
       * gives (D-1)+1+D = D2 keys, a full node. The parent loses a key and may underflow in turn.
       */
      void rebalance()
      {
         InternalNode parent = this.parent;
         if (parent == null)
         {
            if (numKeys == 0)
               tree.setRoot(null);
            return;
         }

         assert numKeys == D-1;

         int index = parent.findChildNode(this);

         // Leaves all sit at the same depth, so a leaf's siblings are leaves.
         LeafNode right = (index < parent.numKeys) ?
            (LeafNode)parent.children[index+1] : null;
         if (right != null && right.numKeys > D)
         {
            // The right sibling rotates: the parent's separator drops to this leaf's end, and
            // right's first key replaces it.
            keys[numKeys++] = parent.keys[index];
            parent.keys[index] = right.removeFirstKey();
            return;
         }

         LeafNode left = (index > 0) ?
            (LeafNode)parent.children[index-1] : null;
         if (left != null && left.numKeys > D)
         {
            System.arraycopy(keys, 0, keys, 1, numKeys++);
            keys[0] = parent.keys[index-1];
            parent.keys[index-1] = left.removeLastKey();
            return;
         }

         if (right != null)
         {
            assert right.numKeys == D;
            // The right sibling is merged into this leaf; removeKeyAndRightChild also unlinks it
            // from the parent.
            append(parent.removeKeyAndRightChild(index), right);
            assert numKeys == D2;
         }
         else
         {
            assert left != null && left.numKeys == D;
            // The last child has no right sibling, so it merges into its left one.
            left.append(parent.removeKeyAndRightChild(index-1), this);
            assert left.numKeys == D2;
         }

         if (parent.numKeys < D)
            parent.rebalance();
      }

      /**
       * Returns the smallest and largest key so the parent can check its separators.
       */
      Pair<Long, Long> validate(Node parent)
      {
         assert this.parent == parent;
         assert numKeys > 0 && numKeys <= D2;
         assert numKeys >= D || this.parent == null;

         for (int i = 1; i < numKeys; ++i)
            if (keys[i-1] >= keys[i])
               throw new AssertionError();

         return new Pair<>(keys[0], keys[numKeys-1]);
      }

      /**
       * D2 keys plus the new one become two leaves of D keys and a middle key. With D 32 and index
       * 40, keys[0..32) stay, keys[32] goes up, and the right gets keys[33..40), the new key, then
       * keys[40..64): 7+1+24 = 32. At index 32 the new key goes up; below 32, keys[31] does.
       */
      private Split split(int index, long key)
      {
         long[] keys = this.keys;
         LeafNode right = new LeafNode(tree);
         long[] rightKeys = right.keys;

         final long mid;
         if (index > D)
         {
            mid = keys[D];
            System.arraycopy(keys, D+1, rightKeys, 0, index-D-1);
            rightKeys[index-D-1] = key;
            System.arraycopy(keys, index, rightKeys, index-D, D2-index);
         }
         else if (index == D)
         {
            mid = key;
            System.arraycopy(keys, D, rightKeys, 0, D);
         }
         else
         {
            mid = keys[D-1];
            System.arraycopy(keys, index, keys, index+1, D-(index+1));
            keys[index] = key;
            System.arraycopy(keys, D, rightKeys, 0, D);
         }

         // Zeroes the upper slots the left half has vacated.
         Arrays.fill(keys, D, D2, 0);
         right.numKeys = D;
         this.numKeys = D;

         return new Split(this, mid, right);
      }

      private long removeFirstKey()
      {
         assert numKeys != 0;
         long[] keys = this.keys;
         int numKeys = this.numKeys;
         long key = keys[0];
         System.arraycopy(keys, 1, keys, 0, --numKeys);
         keys[numKeys] = 0L;
         this.numKeys = numKeys;
         return key;
      }

      /**
       * Also supplies the predecessor key when an internal key is removed.
       */
      private long removeLastKey()
      {
         assert numKeys != 0;
         long[] keys = this.keys;
         int numKeys = this.numKeys;
         long key = keys[--numKeys];
         keys[numKeys] = 0L;
         this.numKeys = numKeys;
         return key;
      }

      /**
       * Concatenates this leaf, the separator and right's keys; the caller has already unlinked
       * right.
       */
      private void append(long key, LeafNode right)
      {
         int numKeys = this.numKeys;
         int rightNumKeys = right.numKeys;
         assert numKeys+1+rightNumKeys <= D2;

         long[] keys = this.keys;
         keys[numKeys++] = key;
         System.arraycopy(right.keys, 0, keys, numKeys, rightNumKeys);
         this.numKeys = numKeys+rightNumKeys;
      }
   }

   private static final class InternalNode
      extends Node
   {
      /**
       * numKeys+1 children are in use; child i holds the keys between keys[i-1] and keys[i].
       */
      final Node[] children = new Node[D2+1];

      InternalNode(LongSet tree)
      {
         super(tree);
      }

      InternalNode(LongSet tree, Split split)
      {
         super(tree);
         setChildNodes(0, split);
         numKeys = 1;
      }

      Node getChildNode(int index)
      {
         assert index <= numKeys;
         return children[index];
      }

      Position findPreviousKey(int index)
      {
         // The predecessor of keys[index] is the largest key under children[index].
         LeafNode last = getRightmostLeaf(children[index]);
         return new Position(last, last.numKeys-1);
      }

      void advance(Iter iter)
      {
         // After keys[index] has been returned, the next key is the smallest one under
         // children[index+1].
         iter.node = getLeftmostLeaf(children[iter.index+1]);
         iter.index = 0;
      }

      /**
       * If the child below splits, this node takes in the child's middle key and new sibling, and
       * it may split in turn.
       */
      Split insert(long key)
      {
         int index = bsearch(key);
         if (index >= 0)
            return null;

         index = -index-1;
         Split split = children[index].insert(key);
         if (split == null)
            return null;
         if (split != NO_SPLIT)
            split = overflow(index, split);
         return split;
      }

      boolean remove(long key)
      {
         int index = bsearch(key);
         if (index < 0)
            return children[-index-1].remove(key);

         remove(index);
         return true;
      }

      /**
       * Removing a separator directly would break the child structure. Instead it is overwritten
       * by its predecessor, the last key of the rightmost leaf under children[index], and any
       * underflow is handled at that leaf.
       */
      void remove(int index)
      {
         assert index >= 0 && index < numKeys;
         LeafNode rightmost = getRightmostLeaf(children[index]);
         keys[index] = rightmost.removeLastKey();
         if (rightmost.numKeys < D)
            rightmost.rebalance();
      }

      void remove(int index, Position pos)
      {
         assert index >= 0 && index < numKeys;
         assert pos.node != this || pos.index != index;

         LeafNode rightmost = getRightmostLeaf(children[index]);
         keys[index] = rightmost.removeLastKey();
         // If the iterator pointed at the moved predecessor, it follows that key to slot index
         // here.
         if (pos.node == rightmost && pos.index == rightmost.numKeys)
         {
            pos.node = this;
            pos.index = index;
         }
         if (rightmost.numKeys < D)
         {
            long key = pos.node.keys[pos.index];
            rightmost.rebalance();
            pos.set(tree.findPosition(key));
         }
      }

      /**
       * Works like the leaf case, but a rotation also moves the sibling's end child here. An empty
       * root hands the root to its one remaining child, which lowers the height by one.
       */
      void rebalance()
      {
         InternalNode parent = this.parent;
         if (parent == null)
         {
            if (numKeys == 0)
               tree.setRoot(children[0]);
            return;
         }

         assert numKeys == D-1;
         int index = parent.findChildNode(this);
         InternalNode right = (index < parent.numKeys) ?
            (InternalNode)parent.children[index+1] : null;
         if (right != null && right.numKeys > D)
         {
            KeyChildPair pair = right.removeFirstKeyAndChild();
            appendKeyAndChild(parent.keys[index], pair.child);
            parent.keys[index] = pair.key;
            return;
         }

         InternalNode left = (index > 0) ?
            (InternalNode)parent.children[index-1] : null;
         if (left != null && left.numKeys > D)
         {
            KeyChildPair pair = left.removeLastKeyAndChild();
            prependKeyAndChild(parent.keys[index-1], pair.child);
            parent.keys[index-1] = pair.key;
            return;
         }

         if (right != null)
         {
            assert right.numKeys == D;
            append(parent.removeKeyAndRightChild(index), right);
            assert numKeys == D2;
         }
         else
         {
            assert left != null && left.numKeys == D;
            left.append(parent.removeKeyAndRightChild(index-1), this);
            assert left.numKeys == D2;
         }

         if (parent.numKeys < D)
            parent.rebalance();
      }

      Pair<Long, Long> validate(Node parent)
      {
         assert this.parent == parent;
         assert numKeys > 0 && numKeys <= D2;
         assert numKeys >= D || this.parent == null;

         for (int i = 1; i < numKeys; ++i)
            if (keys[i-1] >= keys[i])
               throw new AssertionError();

         ArrayList<Pair<Long, Long>> list = new ArrayList<>(numKeys+1);
         for (int i = 0; i <= numKeys; ++i)
            list.add(children[i].validate(this));
         for (int i = 0; i < numKeys; ++i)
         {
            if (list.get(i).getSecond() >= keys[i])
               throw new AssertionError();
            if (keys[i] >= list.get(i+1).getFirst())
               throw new AssertionError();
         }

         return new Pair<>(list.get(0).getFirst(), list.get(list.size()-1).getSecond());
      }

      /**
       * A child missing from its parent means the parent links are broken.
       */
      int findChildNode(Node child)
      {
         Node[] children = this.children;
         for (int i = 0, n = numKeys+1; i < n; ++i)
            if (children[i] == child)
               return i;
         throw new AssertionError();
      }

      /**
       * Used before merging children index and index+1; both arrays shift left and the freed slots
       * are cleared.
       */
      long removeKeyAndRightChild(int index)
      {
         assert index >= 0 && index < numKeys;

         long key = keys[index];
         System.arraycopy(keys, index+1, keys, index,
            --numKeys-index);
         keys[numKeys] = 0;
         System.arraycopy(children, index+2, children, index+1,
            numKeys-index);
         children[numKeys+1] = null;
         return key;
      }

      private Split overflow(int index, Split split)
      {
         if (numKeys == D2)
            return split(index, split);

         replaceChild(index, split);
         return NO_SPLIT;
      }

      /**
       * A full node gains one key from the child split at slot index and splits, leaving D keys on
       * each side. With D 32: below index 32, keys[31] goes up and the left half takes the new
       * key. Above 32, keys[32] goes up and the right half takes it. At 32, the child's mid goes
       * up and its halves become left's last child and right's first.
       */
      private Split split(int index, Split split)
      {
         final long mid;
         final InternalNode right;
         if (index < D)
         {
            mid = keys[D-1];
            right = split(D-1);
            replaceChild(index, split);
         }
         else if (index > D)
         {
            mid = keys[D];
            right = split(D);
            right.replaceChild(index-D-1, split);
         }
         else
         {
            // split(D-1) zeroes keys[D-1]; the value is put back so the left half keeps D keys.
            long tmp = keys[D-1];
            right = split(D-1);
            right.setChild(0, split.right);
            keys[D-1] = tmp;
            setChild(D, split.left);
            ++numKeys;
            mid = split.mid;
         }

         return new Split(this, mid, right);
      }

      /**
       * Keeps keys[0..index) and children[0..index] here and moves the higher keys and children to
       * a new node. keys[index] is cleared, so callers read it first if it is the middle key.
       */
      private InternalNode split(int index)
      {
         assert numKeys == D2;

         InternalNode right = new InternalNode(tree);
         long[] keys = this.keys, rightKeys = right.keys;

         keys[index] = 0;
         for (int i = index+1, j = 0, n = D2; i < n; ++i, ++j)
         {
            rightKeys[j] = keys[i];
            keys[i] = 0;
            right.setChild(j, removeChild(i));
         }
         right.setChild(D2-1-index, removeChild(D2));

         this.numKeys = index;
         right.numKeys = D2-1-index;
         return right;
      }

      /**
       * Needs more than D keys so that the lending node keeps at least D.
       */
      private KeyChildPair removeFirstKeyAndChild()
      {
         assert numKeys > D;
         long[] keys = this.keys;
         int numKeys = this.numKeys;

         Node[] children = this.children;
         Node child = children[0];
         System.arraycopy(children, 1, children, 0, numKeys);
         children[numKeys] = null;

         long key = keys[0];
         --numKeys;
         System.arraycopy(keys, 1, keys, 0, numKeys);
         keys[numKeys] = 0L;
         this.numKeys = numKeys;

         return new KeyChildPair(key, child);
      }

      private KeyChildPair removeLastKeyAndChild()
      {
         assert numKeys > D;
         long[] keys = this.keys;
         int numKeys = this.numKeys;

         Node[] children = this.children;
         Node child = children[numKeys];
         children[numKeys] = null;

         long key = keys[--numKeys];
         keys[numKeys] = 0L;
         this.numKeys = numKeys;

         return new KeyChildPair(key, child);
      }

      private void appendKeyAndChild(long key, Node child)
      {
         assert numKeys < D2;
         keys[numKeys++] = key;
         setChild(numKeys, child);
      }

      /**
       * Because numKeys is incremented first, copying numKeys children moves the old children
       * 0..numKeys-1 up by one.
       */
      private void prependKeyAndChild(long key, Node child)
      {
         assert numKeys < D2;
         System.arraycopy(keys, 0, keys, 1, numKeys++);
         keys[0] = key;
         System.arraycopy(children, 0, children, 1, numKeys);
         setChild(0, child);
      }

      /**
       * The child at index is replaced by split.left and split.right, with split.mid between them;
       * the following keys and children shift right by one.
       */
      private void replaceChild(int index, Split split)
      {
         long[] keys = this.keys;
         int numKeys = this.numKeys;
         Node[] children = this.children;

         System.arraycopy(keys, index, keys, index+1, numKeys-index);
         System.arraycopy(children, index+1, children, index+2, numKeys-index);
         keys[index] = split.mid;
         setChild(index, split.left);
         setChild(index+1, split.right);
         this.numKeys = numKeys+1;
      }

      /**
       * Fills the slots without shifting, for a freshly made node.
       */
      private void setChildNodes(int index, Split split)
      {
         keys[index] = split.mid;
         setChild(index, split.left);
         setChild(index+1, split.right);
      }

      /**
       * The merge reparents every child of right to this node.
       */
      private void append(long key, InternalNode right)
      {
         int numKeys = this.numKeys;
         int rightNumKeys = right.numKeys;
         assert numKeys+1+rightNumKeys <= D2;

         long[] keys = this.keys;
         keys[numKeys++] = key;
         System.arraycopy(right.keys, 0, keys, numKeys, rightNumKeys);

         Node[] children = this.children, rightChildren = right.children;
         for (int i = 0, j = numKeys, n = rightNumKeys;
            i <= n; ++i, ++j)
         {
            Node child = rightChildren[i];
            children[j] = child;
            child.parent = this;
         }

         this.numKeys = numKeys+rightNumKeys;
      }

      private void setChild(int index, Node child)
      {
         children[index] = child;
         child.parent = this;
      }

      private Node removeChild(int index)
      {
         Node child = children[index];
         children[index] = null;
         return child;
      }
   }

   /**
    * The inherited node and index name the next key to return, and index -1 means exhausted.
    * mayRemove allows one remove per next.
    */
   private static final class Iter
      extends Position
      implements Iterator<Long>
   {
      private final LongSet tree;
      private boolean mayRemove;
      private int expModCount;

      Iter(LongSet tree)
      {
         this.tree = tree;
         expModCount = tree.m_modCount;
         Node root = tree.m_root;
         if (root == null)
            index = -1;
         else
            node = getLeftmostLeaf(root);
      }

      @Override
      public boolean hasNext()
      {
         return index >= 0;
      }

      @Override
      public Long next()
      {
         if (index < 0)
            throw new NoSuchElementException();
         return nextElement();
      }

      /**
       * Removes the key that next returned: the predecessor of the current slot, or the largest
       * key once the iterator is exhausted. Passing this lets the node keep the iterator on its
       * next key, and resyncing expModCount keeps only this iterator valid.
       */
      @Override
      public void remove()
      {
         if (!mayRemove)
            throw new IllegalStateException();
         if (expModCount != tree.m_modCount)
            throw new ConcurrentModificationException();
         mayRemove = false;

         Position pos;
         if (index == -1)
         {
            pos = tree.findLast();
            pos.node.remove(pos.index);
         }
         else
         {
            pos = node.findPreviousKey(index);
            pos.node.remove(pos.index, this);
         }

         --tree.m_size;
         expModCount = ++tree.m_modCount;
         assert tree.m_size == 0 || tree.m_root.validate(null) != null;
      }

      @Override
      public void forEachRemaining(Consumer<? super Long> action)
      {
         while (index >= 0)
         {
            Long e = nextElement();
            action.accept(e);
         }
      }

      /**
       * The key is read before advance moves the position onward.
       */
      private Long nextElement()
      {
         if (expModCount != tree.m_modCount)
            throw new ConcurrentModificationException();

         Node node = this.node;
         assert index < node.numKeys;

         long key = node.keys[index];
         node.advance(this);
         mayRemove = true;
         return key;
      }
   }
}
