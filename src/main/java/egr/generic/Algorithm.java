/*
 * Static helpers for arrays and lists: range equality, linear search, an in-place char quicksort,
 * lower-bound search, removal of adjacent duplicates, shuffling, topological sorting with cycle
 * reporting, power-of-two bit tricks, list copying, sorted-array intersection and tolerant
 * floating-point comparison. Several list methods test for RandomAccess and use indexed get on
 * such lists but a single iterator pass otherwise, so linked lists are not indexed repeatedly.
 * Ranged variants take half-open [start, end) bounds, except the ranged equality check, which
 * takes two positions and a length. The methods share no mutable state; the topological sort
 * builds its graph from the private Node class afresh on each call.
 */
package egr.generic;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.RandomAccess;
import java.util.function.BiPredicate;
import java.util.function.IntBinaryOperator;
import java.util.function.Predicate;

public final class Algorithm {
    /**
     * Only static members exist, so the private constructor stops instances from being made.
     */
    private Algorithm() {}
    
    public static final float EPSILONf = 1e-10f;
    public static final double EPSILON = 1e-10;
    /**
     * Numerically this is EPSILON squared, (1e-10)^2 = 1e-20.
     */
    public static final double EPSILON_2 = 1e-20;

    /**
     * Element-wise equality under a caller-supplied predicate, so the two lists may hold different
     * types; a size mismatch returns false before bp is ever called.
     */
    public static <U,V>
    boolean gEqual(List<U> list1, List<V> list2, BiPredicate<U,V> bp) {
        int n = list1.size();
        if (n != list2.size()) return false;
        // Indexed access is used only when both lists are RandomAccess (or there is at most one
        // element); otherwise two iterators advance in step, which stays linear on linked lists.
        if (n <= 1 || (list1 instanceof RandomAccess && list2 instanceof RandomAccess)) {
            for (int i=0; i < n; ++i) {
                if (!bp.test(list1.get(i), list2.get(i))) {
                    return false;
                }
            }
        } else {
            Iterator<U> it1 = list1.iterator();
            Iterator<V> it2 = list2.iterator();
            while (it1.hasNext()) {
                if (!bp.test(it1.next(), it2.next())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares list1[pos1, pos1+len) with list2[pos2, pos2+len) element by element, stopping at
     * the first pair bp rejects.
     */
    public static <U,V>
    boolean gEqual(List<U> list1, int pos1, List<V> list2, int pos2, int len, BiPredicate<U,V> bp) {
        int n1 = list1.size();
        int n2 = list2.size();
        // A negative position, or a len reaching past either list's end, throws
        // IndexOutOfBoundsException instead of comparing a partial range.
        if (pos1 >= 0 && pos2 >= 0 && len <= n1-pos1 && len <= n2-pos2) {
            if (len <= 1 || (list1 instanceof RandomAccess && list2 instanceof RandomAccess)) {
                for (int i=0; i < len; ++i) {
                    if (!bp.test(list1.get(pos1++), list2.get(pos2++))) {
                        return false;
                    }
                }
            } else {
                ListIterator<U> it1 = list1.listIterator(pos1);
                ListIterator<V> it2 = list2.listIterator(pos2);
                for (int i=0; i < len; ++i) {
                    if (!bp.test(it1.next(), it2.next())) {
                        return false;
                    }
                }
            }
        } else {
            throw new IndexOutOfBoundsException();
        }
        return true;
    }

    /**
     * Linear scan returning the first index equal to value, or -1; the char, short, int and long
     * overloads below follow the same pattern.
     */
    public static int gFind(byte[] array, byte value) { 
        int n = array.length;
        for (int i = 0; i < n; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only start > end is rejected here; indices outside the array surface as
     * ArrayIndexOutOfBoundsException from the access itself, and start == end searches nothing and
     * returns -1.
     */
    public static int gFind(byte[] array, int start, int end, byte value) {
        if (start > end) throw new IllegalArgumentException();
        for (int i = start; i < end; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int gFind(char[] array, char value) { 
        int n = array.length;
        for (int i = 0; i < n; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int gFind(char[] array, int start, int end, char value) {
        if (start > end) throw new IllegalArgumentException();
        for (int i = start; i < end; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int gFind(short[] array, short value) { 
        int n = array.length;
        for (int i = 0; i < n; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int gFind(short[] array, int start, int end, short value) {
        if (start > end) throw new IllegalArgumentException();
        for (int i = start; i < end; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int gFind(int[] array, int value) { 
        int n = array.length;
        for (int i = 0; i < n; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int gFind(int[] array, int start, int end, int value) {
        if (start > end) throw new IllegalArgumentException();
        for (int i = start; i < end; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int gFind(long[] array, long value) { 
        int n = array.length;
        for (int i = 0; i < n; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static int gFind(long[] array, int start, int end, long value) {
        if (start > end) throw new IllegalArgumentException();
        for (int i = start; i < end; ++i) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Objects.equals lets a null value match a null slot rather than throwing.
     */
    public static <T>
    int gFind(T[] array, T value) { 
        int n = array.length;
        for (int i = 0; i < n; ++i) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }

    public static <T>
    int gFind(T[] array, int start, int end, T value) {
        if (start > end) throw new IllegalArgumentException();
        for (int i = start; i < end; ++i) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }

    public static <T>
    int gFindIf(T[] array, Predicate<? super T> p) {
        int n = array.length;
        for (int i = 0; i < n; ++i) {
            if (p.test(array[i])) {
                return i;
            }
        }
        return -1;
    }

    public static <T>
    int gFindIf(T[] array, int start, int end, Predicate<T> p) {
        if (start > end) throw new IllegalArgumentException();
        for (int i = start; i < end; ++i) {
            if (p.test(array[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Delegates to List.indexOf, which gives the same first-match-or-minus-one result.
     */
    @Deprecated
    public static <T>
    int gFind(List<T> list, T value) {
        return list.indexOf(value);
    }

    public static <T>
    int gFind(List<T> list, int start, int end, T value) {
        // Unlike the array overloads, the list overloads check every bound up front and throw
        // IndexOutOfBoundsException.
        if (start < 0 || start > end || end > list.size()) {
            throw new IndexOutOfBoundsException();
        }
        int len = end-start;
        // The do-while always reads at least one element, so it is entered only when len > 1; an
        // empty range falls to the for loop, which runs zero times.
        if (len > 1 && !(list instanceof RandomAccess)) {
            ListIterator<T> it = list.listIterator(start);
            do {
                if (Objects.equals(it.next(), value)) {
                    // previousIndex is the index of the element next() just returned, so the
                    // absolute list index comes back, not an offset from start.
                    return it.previousIndex();
                }
            } while (--len != 0);
        } else {
            for (int i = start; i < end; ++i) {
                if (Objects.equals(list.get(i), value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static <T>
    int gFindIf(List<T> list, Predicate<T> p) {
        int n = list.size();
        if (n > 1 && !(list instanceof RandomAccess)) {
            ListIterator<T> it = list.listIterator();
            while (it.hasNext()) {
                if (p.test(it.next())) {
                    return it.previousIndex();
                }
            }
        } else {
            for (int i = 0; i < n; ++i) {
                if (p.test(list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static <T>
    int gFindIf(List<T> list, int start, int end, Predicate<T> p) {
        if (start < 0 || start > end || end > list.size()) {
            throw new IndexOutOfBoundsException();
        }
        int len = end-start;
        if (len > 1 && !(list instanceof RandomAccess)) {
            ListIterator<T> it = list.listIterator(start);
            do {
                if (p.test(it.next())) {
                    return it.previousIndex();
                }
            } while (--len != 0);
        } else {
            for (int i = start; i < end; ++i) {
                if (p.test(list.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Sorts array[start, end) in place by comp, which receives chars widened to int and returns
     * negative, zero or positive like a Comparator.
     */
    public static void gQuickSort(char[] array, int start, int end,
                                  IntBinaryOperator comp) {
        if (start < 0 || start > end || end > array.length) {
            throw new IndexOutOfBoundsException();
        }
        quickSort(array, start, end, comp);
    }

    private static void quickSort(char[] array, int start, int end,
                                  IntBinaryOperator comp) {
        // The loop recurses only into the side that holds the midpoint pstart or less and keeps
        // looping on the rest, so the recursion covers the smaller side each time.
        while (true) {
            int len = end - start;
            if (len < 2) return;
            // Two elements need just one comparison and an optional swap, skipping partitioning.
            if (len == 2) {
                int c = comp.applyAsInt(array[start], array[start+1]);
                if (c > 0) {
                    swap(array, start, start+1);
                }
                return;
            }
            // The middle element is the pivot; len >>> 1 halves without sign trouble, e.g. start
            // 10, len 7 gives pstart 13.
            int pstart = start + (len >>> 1);
            char pivot = array[pstart];
            int i = partition(array, start, end, comp, pivot);
            // With i <= pstart the left part [start, i) is at most half the range, so it is the
            // one sorted recursively.
            if (i <= pstart) {
                quickSort(array, start, i, comp);
                start = i;
            } else {
                quickSort(array, i, end, comp);
                end = i;
            }
        }
    }

    /**
     * Hoare-style partition: ll moves right past elements below the pivot and hh moves left past
     * elements above it, then the two stopped elements are exchanged; the returned index splits
     * the range into elements not above the pivot before it and not below it from it on.
     */
    private static int partition(char[] array, int start, int end,
                                 IntBinaryOperator comp, int pivot) {
        int ll = start;
        int hh = end-1;
        while (true) {
            char l;
            // The pivot value lies in the range, and after any exchange the swapped elements stop
            // the scans, so neither index runs off the range.
            while (comp.applyAsInt(l = array[ll], pivot) < 0) {
                ++ll;
            }

            char h;
            while (comp.applyAsInt(h = array[hh], pivot) > 0) {
                --hh;
            }

            // Once the scans meet or cross, ll is the first index of the upper part.
            if (ll >= hh) {
                return ll;
            }
            // Elements equal to the pivot also stop both scans and are exchanged, spreading runs
            // of equal values across both sides.
            array[ll++] = h;
            array[hh--] = l;
            if (ll > hh) {
                return ll;
            }
        }
    }

    private static void swap(char[] a, int i, int j) {
        char t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    /**
     * Requires the list sorted ascending; returns the first index whose element is not less than
     * value, e.g. [1,3,5] with 4 gives 2.
     */
    public static <T>
    int gLowerBound(List<? extends Comparable<? super T>> list, T value) {
        int idx = Collections.binarySearch(list, value);
        if (idx < 0) {
            // binarySearch reports a miss as -(insertionPoint) - 1, so [1,3,5] searching 4 gives
            // -3 and this returns 2.
            return -(idx+1);
        } else {
            // On a hit binarySearch may land on any of several equal elements, so the index walks
            // back to the first; [1,2,2,2,3] searching 2 can return 2 and end at 1.
            while (idx > 0 && list.get(idx-1).compareTo(value) == 0) {
                --idx;
            }
            return idx;
        }
    }

    /**
     * Searches a subList view and adds start back, so the result is an index into the whole list;
     * invalid bounds throw from subList.
     */
    public static <T>
    int gLowerBound(List<? extends Comparable<? super T>> list, int start, int end,
                   T value) {
        return start+gLowerBound(list.subList(start, end), value);
    }

    /**
     * Same as the natural-order version, with comp defining both the required ascending order and
     * which elements count as equal.
     */
    public static <T>
    int gLowerBound(List<? extends T> list, T value,
                             Comparator<? super T> comp) {
        int idx = Collections.binarySearch(list, value, comp);
        if (idx < 0) {
            return -(idx+1);
        } else {
            while (idx > 0 && comp.compare(list.get(idx-1), value) == 0) {
                --idx;
            }
            return idx;
        }
    }

    public static <T>
    int gLowerBound(List<? extends T> list, int start, int end, T value,
                             Comparator<? super T> comp) {
        return start+gLowerBound(list.subList(start, end), value, comp);
    }

    /**
     * Collapses each run of adjacent equal elements to its first element in place, shrinking the
     * list; non-adjacent duplicates stay, so sort first to remove all of them.
     */
    public static void gUnique(List<?> list) {
        if (list instanceof RandomAccess) {
            unique_ra(list);
        } else {
            unique_it(list);
        }
    }

    /**
     * Needs a list that supports set and subList(...).clear(); a list with no adjacent duplicates
     * is only read.
     */
    @SuppressWarnings("unchecked")
    private static void unique_ra(List<?> list) {
        int n = list.size();
        if (n <= 1) return;
        int i = 0;
        Object i0 = list.get(i++);
        Object i1;
        // Finds the first i where list[i] equals list[i-1]; if the loop runs out with i == n,
        // nothing is written.
        do {
            i1 = i0;
            i0 = list.get(i);
        } while (!Objects.equals(i1, i0) && ++i < n);
        if (i < n) {
            // precondition: i1 == i0 and i < n
            int k = i;
            // k is the next slot to fill and i1 the last kept value; each later element differing
            // from i1 is moved down to k.
            for (int j = ++i;  j < n; ++j, ++i) {
                i0 = list.get(j);
                if (Objects.equals(i1, i0)) continue;
                i1 = i0;
                ((List<Object>) list).set(k++, i0);
            }
            // Example [a,a,b,b,c]: the scan stops at i = 1, b goes to slot 1 and c to slot 2, so k
            // = 3 and clearing [3,5) leaves [a,b,c].
            list.subList(k, n).clear();
        }
    }

    /**
     * Removes through the iterator so linked lists drop duplicates in one pass; t0 is always the
     * last element kept.
     */
    private static void unique_it(List<?> list) {
        if (list.isEmpty()) return;
        Iterator<?> it = list.iterator();
        Object t0 = it.next();
        while (it.hasNext()) {
            Object t1 = it.next();
            if (Objects.equals(t0, t1)) {
                it.remove();
            } else {
                t0 = t1;
            }
        }
    }

    /**
     * Same adjacent-run collapsing, but two elements are duplicates when comp returns 0.
     */
    public static <T>
    void gUnique(List<? extends T> list,  Comparator<? super T> comp) {
        if (list instanceof RandomAccess) {
            unique_ra(list, comp);
        } else {
            unique_it(list, comp);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T>
    void unique_ra(List<? extends T> list, Comparator<? super T> comp) {
        int n = list.size();
        if (n <= 1) return;
        int i = 0;
        T t0 = list.get(i++);
        T t1;
        do {
            t1 = t0;
            t0 = list.get(i);
        } while (comp.compare(t1, t0) != 0 && ++i < n);
        if (i < n) {
            int k = i;
            for (int j = ++i; j < n; ++j, ++i) {
                t0 = list.get(j);
                if (comp.compare(t1, t0) == 0) continue;
                t1 = t0;
                ((List<T>) list).set(k++, t0);
            }
            list.subList(k, n).clear();
        }
    }

    private static <T>
    void unique_it(List<? extends T> list, Comparator<? super T> comp) {
        if (list.isEmpty()) return;
        Iterator<? extends T> it = list.iterator();
        T t0 = it.next();
        while (it.hasNext()) {
            T t1 = it.next();
            if (comp.compare(t0, t1) == 0) {
                it.remove();
            } else {
                t0 = t1;
            }
        }
    }

    /**
     * Array form: keeps the first of each run of equal adjacent elements in [start, end) and
     * returns the new end, e.g. [x,x,y] over [0,3) becomes [x,y,null] and returns 2;
     * IllegalArgumentException covers bad bounds.
     */
    public static <T>
    int gUnique(T[] array, int start, int end) {
        if (start < 0 || end > array.length || start > end) {
            throw new IllegalArgumentException();
        }
        int n = end-start;
        if (n <= 1) {
            return end;
        }
        int i = start;
        Object i0 = array[i++];
        Object i1;
        do {
            i1 = i0;
            i0 = array[i];
        } while (!Objects.equals(i1, i0) && ++i < end);
        // When no adjacent pair matched, the array is untouched and the original end is returned.
        if (i < end) {
            // precondition: i1 == i0 and i < end
            int k = i;
            for (int j = ++i;  j < end; ++j, ++i) {
                i0 = array[j];
                if (Objects.equals(i1, i0)) continue;
                i1 = i0;
                array[k++] = (T)i0;
            }
            // At this point i has stepped in step with j up to the old end, so the slots [k, old
            // end) that no longer hold kept elements are nulled.
            end = k;
            for (; k < i; ++k) {
                array[k] = null;
            }
        }
        return end;
    }

    /**
     * Comparator variant of the array form; comp returning 0 marks a duplicate, and the tail past
     * the returned end is nulled the same way.
     */
    public static <T>
    int gUnique(T[] array, int start, int end,
                Comparator<? super T> comp) {
        if (start < 0 || end > array.length || start > end) {
            throw new IllegalArgumentException();
        }
        int n = end - start;
        if (n <= 1) {
            return end;
        }
        int i = start;
        Object i0 = array[i++];
        Object i1;
        do {
            i1 = i0;
            i0 = array[i];
        } while (comp.compare((T)i1, (T)i0) != 0 && ++i < end);
        if (i < end) {
            int k = i;
            for (int j = ++i; j < end; ++j, ++i) {
                i0 = array[j];
                if (comp.compare((T)i1, (T)i0) == 0) continue;
                i1 = i0;
                array[k++] = (T)i0;
            }
            end = k;
            for (; k < i; ++k) {
                array[k] = null;
            }
        }
        return end;
    }

    /**
     * Shuffles the whole list in place with the given Random, so a seeded Random reproduces the
     * same order.
     */
    public static <T>
    void gShuffle(List<T> list, Random rnd) {
        shuffle(list, 0, list.size(), rnd);        
    }

    public static <T>
    void gShuffle(List<T> list, int start, int end, Random rnd) {
        if (start < 0 || end > list.size() || start > end) {
            throw new IndexOutOfBoundsException();
        }
        shuffle(list, start, end, rnd);
    }

    /**
     * Swaps each position from the top down with a uniformly chosen position at or below it inside
     * [start, end), so every permutation of the range is equally likely.
     */
    private static <T>
    void shuffle(List<T> list, int start, int end, Random rnd) {
        for (int i = end-start-1; i > 0; --i) {
            // j falls in [start, start+i]; including i itself lets an element stay where it is.
            int j = start + rnd.nextInt(i+1);
            T ti = list.get(start + i);
            list.set(start + i, list.get(j));
            list.set(j, ti);
        }
    }
    
    /**
     * Each pair (a, b) puts a before b; sorted receives the keys so every first element precedes
     * its second, and the result lists edges found to close a cycle, empty when none was seen.
     */
    public static <T>
    List<Pair<T,T>> gTopologicalSort(List<Pair<T,T>> deps, List<T> sorted) {
        final Map<T, Node<T>> graph = new HashMap<>();
        final Deque<Node<T>> stack = new ArrayDeque<>();
        for (Pair<T,T> pair : deps) {
            Node<T> a = Node.get(graph, stack, pair.getFirst());
            Node<T> b = Node.get(graph, stack, pair.getSecond());
            // A pair with a null member adds no edge, though its non-null key still becomes a node
            // and is sorted.
            if (a != null && b != null) {
                b.addIncoming(a);
            }
        }
        List<Pair<T,T>> results = null;
        // Depth-first search with an explicit stack: a node popped in state 0 is marked 1 and
        // pushed back beneath its unvisited predecessors, so it is popped again in state 1 only
        // after they are finished.
        for (Node<T> node; (node = stack.poll()) != null; ) {
            switch (node.state) {
            case 0:
                node.state = 1;
                stack.push(node);
                final int n = node.numIncoming;
                for (int i = 0; i < n; ++i) {
                    Node<T> node2 = node.incoming[i];
                    switch (node2.state) {
                    case 0:
                        stack.push(node2);
                        break;
                    // A predecessor still in state 1 has its entry further down the stack and is
                    // being expanded above it, so the edge (predecessor, node) is reported as a
                    // cycle; nodes on it are still added to sorted.
                    case 1: // cyclic dependency
                        Pair<T, T> pair = new Pair<>(node2.key, node.key);
                        // Passing null for sorted asks only whether a cycle exists, returning the
                        // first cycle edge found at once.
                        if (sorted == null) {
                            return Collections.singletonList(pair);
                        }
                        if (results == null) {
                            results = new ArrayList<>();
                        }
                        results.add(pair);
                        break;
                    default: break;
                    }
                }
                break;
            // State 2 marks a node already emitted, so duplicate stack entries for it are ignored
            // when popped.
            case 1:
                node.state = 2;
                if (sorted != null) {
                    sorted.add(node.key);
                }
                break;
            default: break;
            }
        }
        // Both returned empty and single-edge lists are unmodifiable, while a list with collected
        // cycle edges is a new ArrayList.
        return results != null ? results : Collections.<Pair<T,T>>emptyList();        
    }

    /**
     * Graph vertex for the topological sort; incoming holds the nodes that must be emitted before
     * this one.
     */
    private static final class Node<T> {        
        final T key;
        int numIncoming;
        Node<T>[] incoming;
        /**
         * 0 means not yet expanded, 1 expanded but not emitted, 2 emitted.
         */
        int state;

        Node(T k) {
            key = k;
            incoming = null;
        }

        /**
         * Grows incoming by doubling from 2 slots (2, 4, 8, ...); repeated pairs add repeated
         * entries, which the state checks make harmless.
         */
        void addIncoming(Node<T> n) {
            int u = (incoming != null) ? incoming.length : 0;
            if (numIncoming == u) {
                if (u == 0) {
                    @SuppressWarnings("unchecked") Node<T>[] tmp = new Node[2];
                    incoming = tmp;
                } else {
                    incoming = Arrays.copyOf(incoming, u+u);
                }
            }
            incoming[numIncoming++] = n;
        }

        /**
         * Returns the node for k, creating it on first sight and appending it to the tail of the
         * deque, so the search starts from keys in first-appearance order.
         */
        static <T> Node<T> get(Map<T, Node<T>> graph, Deque<Node<T>> stack, T k) {
            if (k == null) return null;

            Node<T> p = graph.get(k);
            if (p == null) {
                p = new Node<T>(k);
                graph.put(k, p);
                stack.add(p);
            }
            return p;
        }
    }
    
    /**
     * x & (x-1) clears the lowest set bit, so the result is zero only with at most one bit set; 0
     * and Integer.MIN_VALUE also return true.
     */
    public static boolean gIsPowerOf2(int x) {
        return (x & (x-1)) == 0;
    }

    public static boolean gIsPowerOf2(long x) {
        return (x & (x-1L)) == 0;
    }

    /**
     * The shifts copy the highest set bit into every lower bit, then subtracting the value shifted
     * right one leaves only that bit: 100 becomes 127, and 127 - 63 = 64; 0 stays 0.
     */
    public static int gRoundDownToPowerOf2(int x) {
        x |= x >>> 1;
        x |= x >>> 2;
        x |= x >>> 4;
        x |= x >>> 8;
        x |= x >>> 16;
        return x - (x >>> 1);
    }

    public static long gRoundDownToPowerOf2(long x) {
        x |= x >>> 1;
        x |= x >>> 2;
        x |= x >>> 4;
        x |= x >>> 8;
        x |= x >>> 16;
        x |= x >>> 32;
        return x - (x >>> 1);
    }

    /**
     * Returns the smallest power of two not below x: 100 becomes 99, smears to 127 and returns
     * 128.
     */
    public static int gRoundUpToPowerOf2(int x) {
        // Decrementing first keeps exact powers unchanged, 64 becomes 63 and returns 64; 0 becomes
        // -1, smears to all ones and returns 0.
        x--;
        x |= x >>> 1;
        x |= x >>> 2;
        x |= x >>> 4;
        x |= x >>> 8;
        x |= x >>> 16;
        return x+1;
    }

    public static long gRoundUpToPowerOf2(long x) {
        x--;
        x |= x >>> 1;
        x |= x >>> 2;
        x |= x >>> 4;
        x |= x >>> 8;
        x |= x >>> 16;
        x |= x >>> 32;
        return x+1;
    }

    /**
     * Makes dst hold the same elements as src in order, reusing existing slots with set before
     * appending, e.g. dst size 2 and src size 4 sets slots 0 and 1 and adds 2 and 3.
     */
    public static <T>
    void gCopy(ArrayList<? super T> dst, List<? extends T> src) {
        int dstSize = dst.size();
        int srcSize = src.size();
        int i;
        if (dstSize == srcSize) {
            i = dstSize;
        } else if (dstSize < srcSize) {
            i = dstSize;
            dst.ensureCapacity(srcSize);
        } else {
            i = srcSize;
            // A longer dst loses its tail first, so the later loops only overwrite; sizes 5 and 3
            // clear dst[3,5).
            dst.subList(srcSize, dstSize).clear();
        }
        if (src instanceof RandomAccess) {
            for (int j = 0; j < i; ++j)
                dst.set(j, src.get(j));
            for (int j = i; j < srcSize; ++j)
                dst.add(src.get(j));
        } else {
            // A non-RandomAccess source is read through one iterator shared by both loops, so each
            // element is visited once.
            Iterator<? extends T> it = src.iterator();
            for (int j = 0; j < i; ++j)
                dst.set(j, it.next());
            for (int j = i; j < srcSize; ++j)
                dst.add(it.next());
        }
    }

    /**
     * Returns the only element matching p, or null when none or more than one does; a null element
     * met before that decision throws NullPointerException.
     */
    public static <T>
    T gSelect(Collection<? extends T> c, Predicate<? super T> p) {
        T result = null;
        for (T e : c) {
            if (e == null) throw new NullPointerException();
            if (p.test(e)) {
                if (result != null) {
                    // A second match makes the answer ambiguous, so null returns at once without
                    // scanning further.
                    return null;
                }
                result = e;
            }
        }
        return result;
    }

    /**
     * The input list is never modified; a list of 0 or 1 elements is returned as the same
     * instance, otherwise a sorted ArrayList copy.
     */
    public static <T extends Comparable<T>>
    List<T> gGetSortedList(List<T> list) {
        int sz = list.size();
        if (sz <= 1) {
            return list;
        }
        ArrayList<T> sorted = new ArrayList<>(list);
        Collections.sort(sorted);
        return sorted;
    }

    /**
     * Intersects two ascending sorted arrays into an ascending array without repeats; a null
     * argument means the other array is returned as is.
     */
    public static int[] gSetIntersection(int[] A, int[] B) {
        if (A == null) {
            return B;
        }
        if (B == null) {
            return A;
        }

        final int Anum = A.length;
        final int Bnum = B.length;
        // The intersection cannot exceed the shorter array, so C is sized to it and trimmed at the
        // end.
        final int C[] = new int[Math.min(Anum, Bnum)];
        
        if (C.length == 0) {
            return C;
        }

        int i = 0;
        int j = 0;
        int k = 0; // index of C

        // Example A=[1,2,2,5], B=[2,3,5,5]: A skips 1, the 2s match and both skip their runs, B
        // skips 3, the 5s match, giving [2,5].
        while (i < Anum && j < Bnum) {
            final int a = A[i];
            final int b = B[j];
            if (a == b) {
                C[k++] = a;
                while (++i < Anum && A[i] == a);
                while (++j < Bnum && B[j] == b);                
            } else {
                // The smaller side skips ahead to the first element not below the other's current
                // value, jumping over non-matching runs in one step.
                if (a < b) {
                    while (++i < Anum && A[i] < b);
                } else {
                    while (++j < Bnum && B[j] < a);
                }
            }
        }
        
        return Arrays.copyOf(C, k);
    }

    public static int gCompare(float a, float b) {
        return gCompare(a, b, 4);
    }
    
    /**
     * Tolerant comparison: the difference relative to the larger magnitude must reach 2^-19 with
     * the default maxUlps of 4 before a and b are ordered.
     */
    public static int gCompare(float a, float b, int maxUlps) {
        // equal when the relative difference is below 2^-(23 - maxUlps)
        float absMax = Math.max(Math.abs(a), Math.abs(b));
        // Both inputs zero, including +0 against -0, compare equal without dividing.
        if (absMax == 0.0f) return 0;
        float relDiff = (a - b) / absMax;
        if (relDiff == 0.0f) return 0;
        // getExponent gives the unbiased binary exponent; for a = 1 and b = 1 + 2^-21, relDiff is
        // about -2^-21, exponent -22 < -19, so 0 is returned.
        if (Math.getExponent(relDiff) < -(23 - maxUlps)) return 0;
        return a < b ? -1 : 1;
    }

    public static int gCompare(double a, double b) {
        return gCompare(a, b, 6);
    }

    /**
     * Double version; the default maxUlps of 6 puts the threshold at a relative difference of
     * 2^-46.
     */
    public static int gCompare(double a, double b, int maxUlps) {
        // equal when the relative difference is below 2^-(52 - maxUlps)
        double absMax = Math.max(Math.abs(a), Math.abs(b));
        if (absMax == 0.0) return 0;
        double relDiff = (a - b) / absMax;
        if (relDiff == 0.0) return 0;
        if (Math.getExponent(relDiff) < -(52 - maxUlps)) return 0;
        return a < b ? -1 : 1;
    }
    
    /**
     * Unlike gCompare these use the fixed absolute tolerance EPSILON, so they suit values near
     * magnitude 1 and not very large or tiny ones.
     */
    public static boolean gIsZero(double a) {
        return Math.abs(a) < EPSILON;
    }

    /**
     * gIsZero, gIsPos and gIsNeg split every non-NaN value into exactly one case; 5e-11 is zero,
     * not positive.
     */
    public static boolean gIsPos(double a) {
        return a >= EPSILON;
    }

    public static boolean gIsNeg(double a) {
        return a <= -EPSILON;
    }

    // a equals b 
    public static boolean gEQ(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }

    // a != b 
    public static boolean gNE(double a, double b) {
        return Math.abs(a - b) >= EPSILON;
    }

    // a < b 
    public static boolean gLT(double a, double b) {
        return a - b <= -EPSILON;
    }

    // a <= b 
    public static boolean gLE(double a, double b) {
        // Each pair of opposite tests (gLT/gGE, gLE/gGT, gEQ/gNE) are exact complements; with a =
        // 1 and b = 1 + 5e-11, gEQ, gLE and gGE all hold while gLT and gGT do not.
        return a - b < EPSILON;
    }

    // a >= b 
    public static boolean gGE(double a, double b) {
        return a - b > -EPSILON;
    }

    // a > b 
    public static boolean gGT(double a, double b) {
        return a - b >= EPSILON;
    }

    public static boolean gIsFinite(double a) {
        return Double.isFinite(a);
    }

    public static boolean gIsNormal(double d) {
        // Shifting by 52 leaves the sign bit above the 11-bit exponent; 1.0 has biased exponent
        // 0x3FF, giving 0x400.
        int exp = (int)(Double.doubleToRawLongBits(d)>>>52) + 1; // sign and biased exponent, plus one
        // Adding one maps exponent 0 to 1 and 0x7FF to 0x800, which the mask reduces to 0, so
        // zeros, subnormals, infinities and NaN all give false whatever the sign.
        return (exp & 0x07FF) > 1; // biased exponent is neither 0 nor 0x07FF
    }

    /**
     * Remainder truncated toward zero, with the sign of x: fmod(7, 3) takes floor(2.33) to give 1,
     * and fmod(-7, 3) takes ceil(-2.33) to give -1.
     */
    public static double fmod(double x, double y) {
        double q = x/y;
        // A zero divisor, an infinite x, a NaN input or an overflowing quotient makes q infinite
        // or NaN, and NaN is returned.
        if (Double.isInfinite(q) || Double.isNaN(q)) {
            return Double.NaN;
        }
        // A zero quotient, as when x is 0 or y is infinite, leaves x itself as the remainder.
        if (q == 0.0) {
            return x;
        } else {
            if (q > 0.0) {
                return x - (Math.floor(q)*y);
            } else {
                return x - (Math.ceil(q)*y);
            }
        }
    }
    
}
