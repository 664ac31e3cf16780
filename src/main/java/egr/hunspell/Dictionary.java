/*
 * Builds a spell-checking dictionary from one affix stream and any number of word-list streams,
 * then answers spell queries against it. The constructor parses the affix file first, because its
 * encoding, flag format, ignored characters and case mappings control how each word list is read.
 * It compacts the word trie only after all lists are loaded. Each word-list line is split into the
 * word, an optional flag vector after '/' and an optional morphological part, and the word is
 * stored with its casing status. Each spell call wraps the input in a view, lowercased when
 * ignoring case, and runs a fresh SpellCheck over the shared state.
 */
package egr.hunspell;

import egr.generic.CType;
import egr.generic.CharIterator;
import egr.generic.StringCharIterator;
import egr.generic.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

public final class Dictionary
{
	private final AffixFile m_affixFile;
	private final AffixManager m_affixMng;
	private final WordTrie m_words;
	private final boolean m_ignoreCase;
	private final CharUnaryOperator m_toLowerFunc;

	public Dictionary( InputStream affixInput, List<InputStream> dicInputs, boolean ignoreCase, boolean strictParse ) throws IOException, ParseException
	{
		AffixManager affixMng = new AffixManager();
		m_affixFile = new AffixFile( affixInput, affixMng, strictParse );
		m_affixMng = affixMng;
		m_words = new WordTrie( ignoreCase );
		m_ignoreCase = ignoreCase;
		m_toLowerFunc = m_affixFile.getToLowerFunc();

		for( InputStream dicInput : dicInputs )
			loadDictionary( dicInput, strictParse );

		m_words.compact( true );
	}

	/**
	 * Lowercasing here matches the lowercasing applied to words at load time, so both sides are
	 * compared in the same case.
	 */
	public SpellResult spell( String word )
	{
		ImmutableStringView stwv;
		if( m_ignoreCase )
			stwv = new ImmutableStringView( word, m_toLowerFunc );
		else
			stwv = new ImmutableStringView( word );

		return new SpellCheck( m_affixFile, m_affixMng, m_words ).spell( stwv );
	}

	public SpellResult spell( char[] word, int startAt, int count )
	{
		ImmutableStringView stwv;
		if( m_ignoreCase )
			stwv = new ImmutableStringView( word, startAt, count, m_toLowerFunc );
		else
			stwv = new ImmutableStringView( word, startAt, count );

		return new SpellCheck( m_affixFile, m_affixMng, m_words ).spell( stwv );
	}

	private void loadDictionary( InputStream dicInput, boolean strictParse ) throws IOException, ParseException
	{
		Charset charset = m_affixFile.getEncoding();
		CharsetDecoder decoder = charset.newDecoder();

		// In non-strict mode undecodable bytes are replaced instead of making the read fail.
		if( !strictParse )
			decoder.onMalformedInput( CodingErrorAction.REPLACE ).onUnmappableCharacter( CodingErrorAction.REPLACE );

		CharUnaryOperator toUpperFunc = m_affixFile.getToUpperFunc();
		LineNumberReader lineReader = new LineNumberReader( new InputStreamReader( dicInput, decoder ) );

		// Examine the dictionary's first line for BOM that may exist while only being aware of UTF-8
		if( charset.equals( StandardCharsets.UTF_8 ) )
		{
			// Consumes a leading U+FEFF character if present and otherwise rewinds, so the first
			// line is read whole.
			lineReader.mark( 1 );

			if( lineReader.read() != 0xFEFF )
				lineReader.reset();

			lineReader.mark( 0 );
		}

		lineReader.readLine(); // line that contains the word count

		// One flag set and one word buffer are reused for every line and cleared per line.
		MutableFlagSet flags = new MutableFlagSet();
		StringBuf word = new StringBuf( 128 );

		for( String wordStr; (wordStr = lineReader.readLine()) != null; )
		{
			CharIterator wordIter = new StringCharIterator( wordStr );
			char ch = wordIter.current();

			// Skips comments and empty lines. A line starting with '/' is skipped unless '/' is
			// declared a word character, in which case the '/' becomes part of the word.
			if( ch == '#' || (ch == '/' && !m_affixFile.getWordChars().contains( ch )) || ch == CharIterator.DONE )
				continue;

			if( CType.isAsciiSpace( ch ) )
			{
				// Lines that begin with whitespace are skipped,
				// but a parse exception is emitted when strict parsing is enabled and the line is not blank
				if( strictParse )
				{
					wordIter.next();
					ch = Strings.gSkipSpace( wordIter );

					if( ch != CharIterator.DONE )
						throw egr.generic.Util.gNewParseException( wordIter, "invalid whitespace at start of line" );
				}

				continue;
			}

			word.clear();

			// A leading '/' is part of the word
			if( ch == '/' )
			{
				word.append( ch );
				ch = wordIter.next();
			}

			boolean eosDetermined = false;
			boolean hadSpaces = false;

			while( ch != CharIterator.DONE && ch != '\t' )
			{
				if( ch == '/' )
				{
					int index = word.length();
					// A backslash before '/' escapes it, so "a\/b/X" yields the word "a/b" with
					// flag X. Otherwise a word ends at a tab, an unescaped '/' or the end of the
					// line.
					if( word.get( index - 1 ) == '\\' )
					{
						word.set( index - 1, ch );
						ch = wordIter.next();
						continue;
					}

					break;
				}
				else if( ch == ' ' )
				{
					hadSpaces = true;

					do
					{
						word.append( ch );
						ch = wordIter.next();
					} while( ch == ' ' );

					// Spaces belong to the word unless a morphological field follows them, so "ice
					// cream po:noun" yields "ice cream" once the trailing spaces are trimmed.
					if( !isStartOfMorphologicalDescription( ch, wordIter ) )
						continue;

					eosDetermined = true;
					break;
				}

				word.append( ch );
				ch = wordIter.next();
			}

			if( hadSpaces )
				word.trimRight( c -> c == ' ' );

			flags.clear();

			if( !eosDetermined )
			{
				if( ch == '/' )
				{
					wordIter.next(); // ignore the '/'
					if( !parseFlags( flags, wordIter ) )
						throw Util.newParseException( lineReader, "invalid flag vector" );

					ch = wordIter.current();
				}

				if( ch != CharIterator.DONE )
				{
					hadSpaces = false;

					// After the flags, text separated by a tab is accepted as it is. Text
					// separated only by spaces must look like a morphological field such as
					// "po:noun", or a ParseException is thrown.
					for(; Util.isSpace( ch ); ch = wordIter.next() )
						hadSpaces = hadSpaces || ch == '\t';

					if( ch != CharIterator.DONE )
					{
						if( !hadSpaces && !isStartOfMorphologicalDescription( ch, wordIter ) )
							throw Util.newParseException( lineReader, "invalid start of morphological field" );
					}
				}
			}

			word.removeChars( m_affixFile.getIgnoredChars() );

			if( m_ignoreCase )
				word.transform( m_toLowerFunc );

			CasingStatus caseStatus = CasingStatus.detect( word );
			m_words.insertOrUpdate( word, new WordEntry( flags, caseStatus ) );

			// Also store a capitalized form of mixed-case words and of upper-case words with flags
			if( !m_ignoreCase && (caseStatus.isMixed() || (caseStatus == CasingStatus.UpperCase && !flags.isEmpty())) && !flags.contains( StdFlags.FORBIDDEN_WORD ) )
			{
				// Example: the mixed-case word "iPod" also gets the entry "Ipod" marked
				// ONLY_UPCASE. The flag added here does not carry over to the next line because
				// flags is cleared per line.
				flags.add( StdFlags.ONLY_UPCASE );
				word.transform( 0, toUpperFunc );
				word.transform( 1, word.length(), m_toLowerFunc );
				m_words.insertOrUpdate( word, new WordEntry( flags, CasingStatus.Capitalized ) );
			}
		}
	}

	private static boolean isStartOfMorphologicalDescription( char ch, CharIterator wordIter )
	{
		// Matches two ASCII lowercase letters followed by ':', the shape of a field tag like
		// "st:".
		return CType.isAsciiLower( ch ) && CType.isAsciiLower( wordIter.peek() ) && wordIter.peek( 2 ) == ':';
	}

	// The iterator does not start from a '/' or a space; returns true if all the flags are valid
	// All invalid flags are simply ignored and hence not contained in the vector
	private boolean parseFlags( MutableFlagSet flags, CharIterator charIter )
	{
		char ch = charIter.current();
		if( isEndOfFlags( ch ) )
			return true;

		// An invalid flag only sets the result to false and parsing goes on; the caller then
		// rejects the whole line.
		boolean validFlags = true;

		StdFlags stdFlags = m_affixFile.getStandardFlags();

		switch( m_affixFile.getFlagType() )
		{
		case ASCII:
			do
			{
				if( ch <= '\u007f' )
					flags.add( stdFlags.resolveAlias( ch ) );
				else
					validFlags = false;

				ch = charIter.next();
			} while( !isEndOfFlags( ch ) );

			break;

		case UTF_8:
			do
			{
				if( ch <= '\uffe5' )
					flags.add( stdFlags.resolveAlias( ch ) );
				else
					validFlags = false;

				ch = charIter.next();
			} while( !isEndOfFlags( ch ) );

			break;

		case DOUBLE_ASCII:
			do
			{
				char high = ch;
				char low = charIter.next();

				// Two characters form one flag: "Ab" gives 0x41 shifted left by 8 plus 0x62, which
				// is 16738. If the second character is the end marker it exceeds 0x7F and the flag
				// is rejected.
				int doubleChar = (high << 8) | low;

				if( high <= '\u007f' && low <= '\u007f' && doubleChar <= 65509 )
					flags.add( stdFlags.resolveAlias( doubleChar ) );
				else
					validFlags = false;

				ch = charIter.next();
			} while( !isEndOfFlags( ch ) );

			break;

		case DECIMAL:
			do
			{
				if( !CType.isAsciiDigit( ch ) )
				{
					validFlags = false;
					ch = charIter.next();
				}
				else
				{
					int value = ch - '0';
					while( CType.isAsciiDigit( ch = charIter.next() ) )
					{
						try
						{
							value = Math.addExact( Math.multiplyExact( value, 10 ), ch - '0' );
						}
						catch( ArithmeticException e )
						{
							// On overflow the value is clamped so that it gets rejected below
							value = Integer.MAX_VALUE;
						}
					}

					// Accepts 1 through 65509, the same upper bound as the UTF_8 case. "12,7" adds
					// flags 12 and 7, and a non-digit character is skipped and marks the vector
					// invalid.
					if( value > 0 && value <= 65509 )
						flags.add( stdFlags.resolveAlias( value ) );
					else
						validFlags = false;

					if( ch == ',' )
					{
						ch = charIter.next();

						// A comma must always be followed by another token
						if( isEndOfFlags( ch ) )
						{
							validFlags = false;
							break;
						}
					}
				}
			} while( !isEndOfFlags( ch ) );

			break;

		default:
			break;
		}

		return validFlags;
	}

	private static boolean isEndOfFlags( char ch )
	{
		return ch == CharIterator.DONE || Util.isSpace( ch );
	}
}
