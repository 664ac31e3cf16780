package egr.hunspell;

import egr.generic.CharSupplier;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yet another Trie implementation.
 */
final class AffixTrie<RULE extends AffixRule<?>>
{
    //==========================================================================
    // METHODS

    Iterator<RULE> getIterator(CharSupplier word)
    {
        return m_root.getIterator(word);
    }

    void addRule(RULE rule)
    {
        CharSupplier key = rule.getAffixTrieKey();
        Node<RULE> node = m_root;
        for ( char ch; (ch=key.getAsChar()) != '\uffff'; )
        {
            if ( ch == m_wildcardChar )
                node = node.getOrInsertWildcardChild();
            else
                node = node.getOrInsertChild(ch);
        }
        // A rule with an empty key lands on the root and is returned first by every lookup. Rules
        // that share a key keep their insertion order.
        node.addRule(rule);
    }

    //==========================================================================
    // PRIVATE METHODS

    private static <RULE extends AffixRule<?>> RULE[] emptyRuleArray()
    {
        // EMPTY_RULES has length 0, so Node.addRule always grows it before writing and the shared
        // array is never written to. The same holds for EMPTY_NODES in getOrInsertChild.
        @SuppressWarnings("unchecked")
    	final RULE[] empty = (RULE[]) EMPTY_RULES;
        return empty;
    }

    private static <RULE extends AffixRule<?>> Node<RULE>[] emptyNodeArray()
    {
        @SuppressWarnings("unchecked")
        final Node<RULE>[] empty = (Node<RULE>[]) EMPTY_NODES;
        return empty;
    }

    @SuppressWarnings("unchecked")
    private static <RULE extends AffixRule<?>> Node<RULE>[] newNodeArray(int size)
    {
        return (Node<RULE>[]) new Node<?>[size];
    }

    @SuppressWarnings("unchecked")
    private static <RULE extends AffixRule<?>> WCNode<RULE>[] newWCNodeArray(int size)
    {
        return (WCNode<RULE>[]) new WCNode<?>[size];
    }

    /**
     * Represents a single character of a {@code Trie} node.
     */
    private static class Node<RULE extends AffixRule<?>>
    {
        /**
         * Children are kept sorted by key so that getChild and getOrInsertChild can binary-search
         * them. m_numChildren and m_numRules, not the array lengths, give how many slots are in
         * use.
         */
        Node(char key)
        {
            m_key = key;
            m_rules = emptyRuleArray();
            m_children = emptyNodeArray();
        }

        Iterator<RULE> getIterator(CharSupplier word)
        {
            return new RuleIterator<>(this, word);
        }

        Node<RULE> getChild(char key)
        {
            Node<RULE>[] children = m_children;
            int len = m_numChildren;
            int lo = 0;
            int hi = len;
            //binary search
            while ( lo < hi )
            {
                int mid = (lo + hi) >>> 1;
                Node<RULE> child = children[mid];
                // Subtracting two chars cannot overflow an int, so the sign of cmp gives their
                // order.
                int cmp = child.m_key - key;
                if ( cmp == 0 )
                    return child;
                else if ( cmp < 0 )
                    lo = mid+1;
                else
                    hi = mid;
            }
            return null;
        }

        Node<RULE> getOrInsertWildcardChild()
        {
            // Only WCNode overrides this, so a trie built without a wildcard rejects any request
            // for a wildcard child.
            throw new UnsupportedOperationException();
        }

        Node<RULE> getOrInsertChild(char key)
        {
            Node<RULE>[] children = m_children;
            int len = m_numChildren;
            int lo = 0;
            int hi = len;
            //binary search
            while ( lo < hi )
            {
                int mid = (lo + hi) >>> 1;
                Node<RULE> child = children[mid];
                int cmp = child.m_key - key;
                if ( cmp == 0 )
                    return child;
                else if ( cmp < 0 )
                    lo = mid+1;
                else
                    hi = mid;
            }
            // The search ends with lo at the position that keeps children sorted. For example,
            // inserting 'c' among 'a' and 'd' gives lo 1, and 'd' shifts right.
            int idx = lo;
            Node<RULE> child = this.newChildNode(key);
            if ( len == children.length )
                m_children = children = Arrays.copyOf(children, (len << 1) | 1);
            if ( idx < len )
                System.arraycopy(children, idx, children, idx+1, len-idx);
            children[idx] = child;
            m_numChildren = len+1;
            return child;
        }

        final void addRule(RULE rule)
        {
            RULE[] rules = m_rules;
            int idx = m_numRules;
            if ( idx == rules.length )
                m_rules = rules = Arrays.copyOf(m_rules, (idx << 1) | 1);
            rules[idx++] = rule;
            m_numRules = idx;
        }

        protected Node<RULE> newChildNode(char key)
        {
            return new Node<>(key);
        }

        final char m_key;
        RULE[] m_rules;
        int m_numRules;
        Node<RULE>[] m_children;
        int m_numChildren;
    }

    /**
     * Represents a single character of a {@code Trie} node
     * that participate in a branch with a wildcard character.
     */
    private static final class WCNode<RULE extends AffixRule<?>> extends Node<RULE>
    {
        WCNode(char key)
        {
            super(key);
        }

        @Override
        Iterator<RULE> getIterator(CharSupplier word)
        {
            // Lookups from a wildcard-mode root use WCRuleIterator, which can follow several
            // branches at once.
            return new WCRuleIterator<>(this, word);
        }

        @Override
        WCNode<RULE> getChild(char key)
        {
        	// The cast holds because newChildNode below makes every child of a WCNode a WCNode.
        	return (WCNode<RULE>)super.getChild(key);
        }

        @Override
        WCNode<RULE> getOrInsertWildcardChild()
        {
            WCNode<RULE> child = m_wildcardChild;
            if ( child == null )
                m_wildcardChild = child = new WCNode<>('\uffff');
            return child;
        }

        @Override
        WCNode<RULE> getOrInsertChild(char key)
        {
            return (WCNode<RULE>)super.getOrInsertChild(key);
        }

        @Override
        protected WCNode<RULE> newChildNode(char key)
        {
            return new WCNode<>(key);
        }

        WCNode<RULE> m_wildcardChild;
    }

    private static final class RuleIterator<RULE extends AffixRule<?>> implements Iterator<RULE>
    {
    	/**
    	 * m_ruleIdx starts at -1, so the first advance moves to index 0 and returns the starting
    	 * node's own rules before any character is read.
    	 */
    	RuleIterator(Node<RULE> startingNode, CharSupplier word)
        {
            m_key = word;
            m_node = startingNode;
            m_rules = startingNode.m_rules;
            m_numRules = startingNode.m_numRules;
            m_ruleIdx = -1;
            m_rule = this.advance();
        }

        @Override
        public boolean hasNext()
        {
            return m_rule != null;
        }

        @Override
        public RULE next()
        {
            RULE next = m_rule;
            if ( next == null )
                throw new NoSuchElementException();

            m_rule = this.advance();
            return next;
        }

		private RULE advance()
        {
            // Step 1: advance to next rule at the same node, if any
            assert m_ruleIdx < m_numRules;
            return ( ++m_ruleIdx < m_numRules )
                 ? m_rules[m_ruleIdx]
                 : advance2();
        }

        /**
         * Skips nodes that hold no rules. For example, with rules keyed "u" and "una" and the word
         * "unable", the walk returns the "u" rules, passes the "un" node without stopping, returns
         * the "una" rules, and ends when no child matches 'b'.
         */
        private RULE advance2()
        {
            // This method is only called when no more rule exist
            // in the current node.

            // Step 2: advance to next node
            Node<RULE> next = null;
            do
            {
                next = this.advance1();
                if ( next == null ) // END OF ITERATION
                    return null;
            }
            while ( next.m_numRules == 0 );

            // Step 3: advance to the 1st rule at the next node
            m_rules = next.m_rules;
            m_numRules = next.m_numRules;
            m_ruleIdx = 0;
            return next.m_rules[0];
        }

        private Node<RULE> advance1()
        {
            char ch = m_key.getAsChar();
            if ( ch == '\uffff' )
                return null; // END OF ITERATION

            // When getChild returns null, m_node becomes null, but advance2 then returns null and
            // hasNext is false, so advance1 is not called again.
            return (m_node = m_node.getChild(ch));
        }

        private final CharSupplier m_key;
        private Node<RULE> m_node;
        private RULE[] m_rules;
        private int m_numRules;
        private int m_ruleIdx;
        private RULE m_rule; // next rule to return
    }

    /**
     * Works in two modes. While m_node is set, it follows a single path like RuleIterator. Once a
     * node has both a wildcard child and a matching child, m_node is cleared and m_nodes holds the
     * current level of nodes, ended by a null sentinel; that level is expanded one character at a
     * time.
     */
    private static final class WCRuleIterator<RULE extends AffixRule<?>> implements Iterator<RULE>
    {
        WCRuleIterator(WCNode<RULE> startingNode, CharSupplier word)
        {
            m_key = word;
            m_node = startingNode;
            m_rules = startingNode.m_rules;
            m_numRules = startingNode.m_numRules;
            m_ruleIdx = -1;
            m_rule = this.advance();
        }

        @Override
        public boolean hasNext()
        {
            return m_rule != null;
        }

        @Override
        public RULE next()
        {
            RULE next = m_rule;
            if ( next == null )
                throw new NoSuchElementException();

            m_rule = this.advance();
            return next;
        }

        private RULE advance()
        {
            // Step 1: advance to next rule at the same node, if any
            assert m_ruleIdx < m_numRules;
            return ( ++m_ruleIdx < m_numRules ) ?
                   m_rules[m_ruleIdx] : advance2();
        }

        private RULE advance2()
        {
            // This method is only called when no more rule exist
            // in the current node.

            // Step 2: advance to next node
            WCNode<RULE> next = null;
            do
            {
                next = this.advance1();
                if ( next == null ) // END OF ITERATION
                    return null;
            }
            while ( next.m_numRules == 0 );

            // Step 3: advance to the 1st rule at the next node
            m_rules = next.m_rules;
            m_numRules = next.m_numRules;
            m_ruleIdx = 0;
            return next.m_rules[0];
        }

        private WCNode<RULE> advance1()
        {
            WCNode<RULE> node = m_node;
            if ( node == null )
                return this.advance0();

            char ch = m_key.getAsChar();
            if ( ch == '\uffff' ) //EOL
                return null;

            // The wildcard child is read before node is reassigned; for this character a node can
            // have neither, one or both successors.
            WCNode<RULE> wc = node.m_wildcardChild;
            node = node.getChild(ch);

            if ( wc == null )
            {
                if ( node == null )
                    return null;

                m_node = node;
                return node;
            }
          
            if ( node == null )
            {
                m_node = wc;
                return wc;
            }
            
            // Both branches match, so the iterator switches to multi-node mode. The new array
            // holds wc and node at 0 and 1 and null at 2 as the end-of-level sentinel; wc is
            // returned now and node on the next call.
            final WCNode<RULE>[] nodes = newWCNodeArray(5);
            nodes[0] = wc;
            nodes[1] = node;
            m_node = null;
            m_nodes = nodes;
            m_nodeIdx = 0;
            return wc;
        }

        private WCNode<RULE> advance0()
        {
            // Advance from 1 node to N node.

            assert m_nodeIdx < m_nodes.length;
            // Moves to the next node of the level; reaching the null sentinel means the level is
            // used up.
            WCNode<RULE> node = m_nodes[++m_nodeIdx];
            if ( node != null )
                return node;

            char ch = m_key.getAsChar();
            if ( ch == '\uffff' ) //EOL
                return null;

            // Expand every current node into its wildcard and matching children,
            // either into a new array or in place after shifting the sources to the end.
            WCNode<RULE>[] nodes = m_nodes;
            // The sentinel's index equals the number of nodes in the level.
            int len = m_nodeIdx;
            int idx = 0;
            int count = 0;
            final WCNode<RULE>[] dst;
            // Each source adds at most two nodes, plus one slot for the sentinel, so a level of
            // len nodes needs 2*len+1 slots. For example, len 2 in the initial array of 5 fits in
            // place, with the sources copied to slots 3 and 4.
            if ( nodes.length <= (len << 1) )
            {
                dst = newWCNodeArray((len<<1)|1);
            }
            else
            {
                // In place, the sources sit at the end and are read from nodes.length-len onward.
                // After k sources at most 2k slots are written, which stays below the next read
                // position because nodes.length exceeds 2*len.
                dst = nodes;
                idx = nodes.length-len;
                System.arraycopy(nodes, 0, nodes, idx, len);
            }

            do
            {
                WCNode<RULE> src = nodes[idx++];
                WCNode<RULE> wc = src.m_wildcardChild;
                if ( wc != null )
                    dst[count++] = wc;
                WCNode<RULE> child = src.getChild(ch);
                if ( child != null )
                    dst[count++] = child;
            }
            while ( --len > 0 );
            // If no node had a match, count is 0 and dst[0] is the null sentinel, so null is
            // returned and the iteration ends.
            dst[count] = null; //sentinel
            m_nodes = dst;
            m_nodeIdx = 0;
            return dst[0];
        }

        private final CharSupplier m_key;
        private WCNode<RULE> m_node;
        private WCNode<RULE>[] m_nodes;
        private int m_nodeIdx;
        private RULE[] m_rules;
        private int m_numRules;
        private int m_ruleIdx;
        private RULE m_rule; // next rule to return
    }

    //==========================================================================
    // VARIABLES

    private final Node<RULE> m_root;
    private final char m_wildcardChar;

    private static final AffixRule<?>[] EMPTY_RULES = new AffixRule[0];
    private static final Node<?>[] EMPTY_NODES = new Node<?>[0];

    AffixTrie()
    {
        this('\uffff');
    }

    AffixTrie(char wildcardChar)
    {
        // The root's own key is never compared, because lookups only search its children.
        m_root = (wildcardChar != '\uffff')
               ? new WCNode<>('\uffff')
               : new Node<>('\uffff');
        m_wildcardChar = wildcardChar;
    }
}
