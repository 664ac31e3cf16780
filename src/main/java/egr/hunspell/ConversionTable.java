/*
 * Stores search-and-replace rules in a character trie and rewrites text by replacing the longest
 * rule that matches at each position, copying unmatched characters through unchanged. Rules are
 * added while the table is open. freeze then visits every node once, after which only convert may
 * be used, and add or a second freeze throws IllegalStateException. Each trie node inherits
 * replacement slots from Replacement, chosen by whether the match sits at the beginning, middle or
 * end of the text.
 */
package egr.hunspell;

import egr.generic.CharIterator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;

// Trie of conversion rules; an '_' in a rule stands for a space
final class ConversionTable
{
	private final BranchNode m_root;
	private boolean m_frozen;

	ConversionTable()
	{
		m_root = new BranchNode();
	}

	/**
	 * Returns false without changing the trie when Replacement.Type.decode rejects the search
	 * pattern or the replacement is empty. Every search character but the last gets a branch node,
	 * and the last gets a node holding the replacement for the decoded type, so "ab" and "abc"
	 * share the a and b nodes.
	 */
	boolean add( String search, String replace )
	{
		if( m_frozen )
			throw new IllegalStateException();

		Replacement.Type type = Replacement.Type.decode( search, '_', '_' );
		if( type == null || replace.isEmpty() )
			return false;

		char[] eduSearch = Util.replace( type.strip( search ), '_', ' ' );
		int lastIndex = eduSearch.length - 1;

		assert lastIndex >= 0;

		BranchNode branch = m_root;
		for( int i = 0; i < lastIndex; i++ )
			branch = branch.getOrInsertBranch( eduSearch[i] );

		Node leaf = branch.getOrInsertLeaf( eduSearch[lastIndex] );
		leaf.set( type, new ImmutableStringView( Util.replace( replace.toCharArray(), '_', ' ' ) ) );

		return true;
	}

	/**
	 * Walks the trie breadth first. Each node's freeze finalizes its own replacements and returns
	 * its children for the queue.
	 */
	void freeze()
	{
		if( m_frozen )
			throw new IllegalStateException();

		Deque<Node> queue = new ArrayDeque<>();
		queue.add( m_root );

		Node node;
		while( (node = queue.poll()) != null )
		{
			Iterator<Node> childIter = node.freeze();
			while( childIter.hasNext() )
				queue.add( childIter.next() );
		}

		m_frozen = true;
	}

	/**
	 * Returns the original view when no rule applied, so callers can compare by identity to detect
	 * a change.
	 */
	StringView convert( StringView word )
	{
		StringBuf result = new StringBuf( word.length() + 8 );
		return convert( word.iterator(), result ) ? result : word;
	}

	boolean convert( CharIterator charIter, Appendable output )
	{
		// The value returned by this method indicates whether any replacement was made
		if( !m_frozen )
			throw new IllegalStateException();

		try
		{
			boolean flag = false;
			for( char ch = charIter.current(); ch != CharIterator.DONE; )
			{
				// On a match the iterator has already been moved past the matched text, so the
				// loop reads current() instead of advancing.
				StringView replace = match( charIter, ch );
				if( replace == null )
				{
					output.append( ch );
					ch = charIter.next();
				}
				else
				{
					output.append( replace );
					ch = charIter.current();

					flag = true;
				}
			}

			return flag;
		}
		catch( IOException e )
		{
			throw new UncheckedIOException( e );
		}
	}

	private StringView match( CharIterator charIter, char ch )
	{
		assert charIter.current() == ch;

		Node firstSrch = m_root.get( ch );
		return firstSrch == null ? null : match0( charIter, ch, firstSrch );
	}

	/**
	 * Example with rules "ab" and "abc" on text "abd": the a node holds nothing, the b node holds
	 * "ab" so resultAt becomes 2, then d has no child and the loop stops with the iterator set to
	 * index 2. With no match, resultAt stays at the start and null is returned.
	 */
	private StringView match0( CharIterator charIter, char ch, Node firstSrch )
	{
		// Finds the longest match; the iterator is rewound to just past the matched text
		StringView result = null;
		int resultAt = charIter.getIndex();

		boolean isBegin = resultAt == charIter.getBeginIndex();
		Replacement.Type matchType = isBegin ? Replacement.Type.Begin : Replacement.Type.Middle;

		Node currSrch = firstSrch;
		char searchCh = ch;
		for(;;)
		{
			// Advancing first means a node's replacement is checked with the iterator already just
			// past that node's character, which is the index recorded as resultAt.
			boolean isEnd = (searchCh = charIter.next()) == CharIterator.DONE;
			if( isEnd )
				matchType = matchType.whenAtEnd();

			StringView matchedReplace = currSrch.get( matchType );
			if( matchedReplace != null )
			{
				result = matchedReplace;
				resultAt = charIter.getIndex();
			}

			if( isEnd )
				break;

			Node nextSrch = currSrch.get( searchCh );
			if( nextSrch == null )
				break;

			currSrch = nextSrch;
		}

		charIter.setIndex( resultAt );
		return result;
	}

	private static abstract class Node extends Replacement
	{
		char m_ch;

		Node( char ch )
		{
			m_ch = ch;
		}

		protected Node( Node other )
		{
			super( other );
			m_ch = other.m_ch;
		}

		abstract Node get( char ch );

		Iterator<Node> freeze()
		{
			setFallbacks();
			return Collections.emptyIterator();
		}

		protected abstract BranchNode asBranchNode( Node[] children, int index );
	}

	private static final class LeafNode extends Node
	{
		LeafNode( char ch )
		{
			super( ch );
		}

		@Override
		Node get( char ch )
		{
			return null;
		}

		@Override
		protected BranchNode asBranchNode( Node[] children, int index )
		{
			// Replaces the leaf in its parent's array with a branch that copies the leaf's
			// character and replacements, so an existing shorter rule survives when a longer one
			// extends it.
			BranchNode branch = new BranchNode( this );
			children[index] = branch;
			return branch;
		}
	}

	private static final class BranchNode extends Node
	{
		/**
		 * Only the first m_numChildren slots are in use, kept sorted by character for binary
		 * search. The remaining slots are spare capacity.
		 */
		Node[] m_children;
		int m_numChildren;

		BranchNode()
		{
			super( '\uffff' );
			m_children = new Node[1];
		}

		BranchNode( char ch )
		{
			super( ch );
			m_children = new Node[1];
		}

		private BranchNode( LeafNode leaf )
		{
			super( leaf );
			m_children = new Node[1];
		}

		@Override
		Node get( char ch )
		{
			return lookup( ch );
		}

		Node getOrInsertLeaf( char ch )
		{
			Node[] children = m_children;
			int numChildren = m_numChildren;
			int index = lookup( children, numChildren, ch );
			if( index >= 0 )
				return children[index];

			Node node = new LeafNode( ch );
			return insert( children, numChildren, ~index, node );
		}

		BranchNode getOrInsertBranch( char ch )
		{
			Node[] children = m_children;
			int numChildren = m_numChildren;
			int index = lookup( children, numChildren, ch );
			if( index >= 0 )
				return children[index].asBranchNode( children, index );

			BranchNode node = new BranchNode( ch );
			return insert( children, numChildren, ~index, node );
		}

		@Override
		Iterator<Node> freeze()
		{
			super.freeze();
			return egr.generic.Util.gNewIterator( m_children, 0, m_numChildren );
		}

		@Override
		protected BranchNode asBranchNode( Node[] children, int index )
		{
			return this;
		}

		private Node lookup( char ch )
		{
			Node[] children = m_children;
			int l = 0, h = m_numChildren;
			while( l < h )
			{
				int m = l + h >>> 1;
				Node child = children[m];
				int diff = child.m_ch - ch;
				if( diff == 0 )
					return child;
				else if( diff < 0 )
					l = m + 1;
				else
					h = m;
			}

			return null;
		}

		private static int lookup( Node[] children, int limit, char ch )
		{
			int l = 0, h = limit;
			while( l < h )
			{
				int m = l + h >>> 1;
				int diff = children[m].m_ch - ch;
				if( diff == 0 )
					return m;
				else if( diff < 0 )
					l = m + 1;
				else
					h = m;
			}

			// A miss returns the bitwise complement of the insertion point. For children a and c,
			// searching for b gives ~1, which insert's callers turn back into 1.
			return ~l;
		}

		private <NT extends Node> NT insert( Node[] children, int limit, int index, NT node )
		{
			// Capacity grows as 1, 3, 7, 15 and so on. children is reassigned so the shift below
			// works on the new array.
			if( limit == children.length )
				children = m_children = Arrays.copyOf( children, (limit << 1) | 1 );

			int numShift = limit - index;
			if( numShift > 0 )
				System.arraycopy( children, index, children, index + 1, numShift );

			children[index] = node;
			m_numChildren = limit + 1;

			return node;
		}
	}
}
