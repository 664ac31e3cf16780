/*
 * Holds an affix condition as a sequence of single-character predicates, one per position, parsed
 * from a pattern of literal characters, '.' wildcards and bracketed, optionally negated sets.
 * Callers feed characters through a CharSupplier. test requires every predicate to match in order,
 * matchSome counts how many leading ones match, and checkAndRemoveStrip consumes the leading
 * matches and keeps the rest. reverse and the isPrefix flag of format let the same predicates be
 * read from either end of a word. The empty condition is one shared instance whose predicate array
 * has length zero.
 */
package egr.hunspell;

import egr.generic.CharIterator;
import egr.generic.CharPredicate;
import egr.generic.CharSupplier;
import egr.generic.StringCharIterator;

import java.io.LineNumberReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.InputMismatchException;
import java.util.List;

final class Condition
{
	/**
	 * checkAndRemoveStrip replaces this array with a new one, while reverse reorders it in place.
	 */
	private AbstractPredicate[] m_predicates;

	private static final AbstractPredicate ALWAYS_TRUE = new AlwaysTruePredicate();

	private static final String SUSPICIOUS_META_CHARS = "^$()\\*{}?+|";

	private static final AbstractPredicate[] s_emptyPredicates = new AbstractPredicate[0];

	private static final Condition s_emptyCond = new Condition();

	private Condition()
	{
		m_predicates = s_emptyPredicates;
	}

	private Condition( List<AbstractPredicate> predicates )
	{
		m_predicates = predicates.toArray( AbstractPredicate[]::new );
	}

	/**
	 * A lone "." yields the shared empty condition, while a '.' among other characters adds a
	 * wildcard. For example "[^ab]c" gives a negated set of a and b followed by an equality test
	 * for c. Regex-like characters outside brackets, and empty or unclosed brackets, raise a
	 * ParseException.
	 */
	static Condition parse( LineNumberReader lineReader, String s ) throws ParseException
	{
		boolean negated;

		if( s.equals( "." ) )
			return s_emptyCond;

		List<AbstractPredicate> result = new ArrayList<>();
		CharIterator iter = new StringCharIterator( s );

		for( char c = iter.current(); c != '\uffff'; c = iter.next() )
		{
			if( c == '.' )
				result.add( ALWAYS_TRUE );
			else if( c == '[' )
			{
				c = iter.next();

				if( negated = (c == '^') )
					c = iter.next();

				if( c == ']' )
					throw Util.newParseException( lineReader, "suspicious empty subset in condition" );

				int beginIndex = iter.getIndex();
				while( c != '\uffff' )
				{
					if( c == ']' )
					{
						// Takes the characters between the bracket (after any '^') and the closing
						// ']'. A single character becomes a cheaper equality test, so "[x]" and
						// "x" test the same.
						String chSet = iter.headString( beginIndex );
						result.add( chSet.length() == 1 ? new EqualsPredicate( negated, chSet.charAt( 0 ) ) : new InCharSetPredicate( negated, chSet ) );

						break;
					}

					c = iter.next();
				}

				if( c == '\uffff' )
					throw Util.newParseException( lineReader, "']' missing in condition" );
			}
			else if( SUSPICIOUS_META_CHARS.indexOf( c ) != -1 )
				throw Util.newParseException( lineReader, "suspicious meta character '%c' in condition", c );
			else
				result.add( new EqualsPredicate( false, c ) );
		}

		return new Condition( result );
	}

	static Condition getEmptyCondition()
	{
		return s_emptyCond;
	}

	/**
	 * When isPrefix is set the predicates are written last to first, so predicates a then b print
	 * as "ba".
	 */
	void format( StringBuilder strBuf, boolean isPrefix )
	{
		AbstractPredicate[] predicates = m_predicates;
		int i, delta, end;

		if( isPrefix )
		{
			i = predicates.length - 1;
			end = -1;
			delta = -1;
		}
		else
		{
			i = 0;
			delta = 1;
			end = predicates.length;
		}

		for( ; i != end; i += delta )
			predicates[i].format( strBuf );
	}

	boolean isEmpty()
	{
		return m_predicates.length == 0;
	}

	int length()
	{
		return m_predicates.length;
	}

	void reverse()
	{
		CharPredicate[] predicates = m_predicates;
		int high = predicates.length - 1;

		for( int low = 0; low < high; ++low, --high )
		{
			CharPredicate temp = predicates[low];
			predicates[low] = predicates[high];
			predicates[high] = temp;
		}
	}

	boolean checkAndRemoveStrip( CharSupplier supplier ) throws InputMismatchException
	{
		// Drops the leading predicates matched by the supplied chars; returns whether any predicates remain
		AbstractPredicate[] predicates = m_predicates;
		int i = 0, n = predicates.length;
		char c;

		// Stops either when every predicate has been checked or when the supplier runs out. For
		// condition "[ab]c" and supplier "a", i ends at 1 and only the c predicate is kept.
		for( ; i < n && (c = supplier.getAsChar()) != '\uffff'; ++i )
		{
			if( !predicates[i].test( c ) )
				throw new InputMismatchException();
		}

		if( i == n )
		{
			m_predicates = s_emptyPredicates;
			return false;
		}

		m_predicates = Arrays.copyOfRange( predicates, i, n );
		return true;
	}

	/**
	 * Succeeds only if every predicate matches a supplied character in turn. A supplier that ends
	 * early fails, and an empty condition always succeeds.
	 */
	boolean test( CharSupplier supplier )
	{
		AbstractPredicate[] predicates = m_predicates;
		int i, n = predicates.length;
		for( i = 0; i < n; ++i )
		{
			CharPredicate predicate = predicates[i];
			char c = supplier.getAsChar();
			if( c == '\uffff' || !predicate.test( c ) )
				return false;
		}

		return true;
	}

	/**
	 * Returns the number of leading predicates matched before the first mismatch or the end of the
	 * supplier, from 0 up to length().
	 */
	int matchSome( CharSupplier supplier )
	{
		int result = 0;
		AbstractPredicate[] predicates = m_predicates;
		int i, n = predicates.length;
		for( i = 0; i < n; ++i )
		{
			CharPredicate predicate = predicates[i];
			char c = supplier.getAsChar();
			if( c == '\uffff' || !predicate.test( c ) )
				break;
			else
				result += 1;
		}

		return result;
	}

	private static abstract class AbstractPredicate implements CharPredicate
	{
		private final boolean m_negate;

		protected AbstractPredicate( boolean negate )
		{
			m_negate = negate;
		}

		abstract void format( StringBuilder strBuf );

		final boolean isNegated()
		{
			return m_negate;
		}
	}

	private static final class EqualsPredicate extends AbstractPredicate
	{
		private final char m_ch;

		EqualsPredicate( boolean negate, char ch )
		{
			super( negate );
			m_ch = ch;
		}

		@Override
		public boolean test( char ch )
		{
			return (ch == m_ch) ^ isNegated();
		}

		@Override
		void format( StringBuilder strBuf )
		{
			if( !isNegated() )
				strBuf.append( m_ch );
			else
				strBuf.append( "[^" ).append( m_ch ).append( ']' );
		}
	}

	/**
	 * Holds the set sorted, so format prints it in sorted order and "[cba]" reads back as "[abc]".
	 */
	private static final class InCharSetPredicate extends AbstractPredicate
	{
		private final char[] m_chars;

		InCharSetPredicate( boolean inverted, String chars )
		{
			super( inverted );
			char[] cs = chars.toCharArray();
			Arrays.sort( cs );
			m_chars = cs;
		}

		@Override
		public boolean test( char ch )
		{
			return testImpl( ch ) ^ isNegated();
		}

		@Override
		void format( StringBuilder strBuf )
		{
			strBuf.append( '[' );

			if( isNegated() )
				strBuf.append( '^' );

			strBuf.append( m_chars ).append( ']' );
		}

		private boolean testImpl( char ch )
		{
			char[] chars = m_chars;
			int n = chars.length;
			// Sets of 16 or more characters use binary search on the sorted array; smaller sets
			// use a linear scan.
			if( n >= 16 )
				return Arrays.binarySearch( chars, ch ) >= 0;

			for( int i = 0; i < n; i++ )
			{
				if( chars[i] == ch )
					return true;
			}

			return false;
		}
	}

	private static final class AlwaysTruePredicate extends AbstractPredicate
	{
		AlwaysTruePredicate()
		{
			super( false );
		}

		@Override
		public boolean test( char ch )
		{
			return true;
		}

		@Override
		void format( StringBuilder strBuf )
		{
			strBuf.append( '.' );
		}
	}
}
