/*
 * Wraps a string of IML markup that IMLParser has accepted, and records whether the parser found
 * any content in it. parse keeps the input text unchanged, while normalize keeps the text produced
 * by IMLNormalizer. To get plain text, a private IMLParser subclass re-parses the stored markup.
 * Its element, whitespace and character callbacks write into a StringBuilder while it tracks
 * paragraph state, pending newlines, indentation and a linked stack of open lists. Link text is
 * followed by its target in brackets, and a link with no text prints the bare target.
 */
package egr.eai.types;

import egr.eai.exceptions.ArgumentException;
import egr.eai.iml.ElementType;
import egr.eai.iml.IMLNormalizer;
import egr.eai.iml.IMLParser;
import egr.generic.CharIterator;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.StringCharIterator;

import java.text.ParseException;
import java.util.Locale;
import java.util.Map;

public final class IMLText extends PMLText
{
	/**
	 * Callers pass the emptiness flag that IMLParser computed for the same text.
	 */
	IMLText(String text, boolean bIsEmpty)
	{
		super(text);
		
		m_bIsEmpty = bIsEmpty;
	}
	
	public static IMLText of(String text) throws ArgumentException
	{
		try
		{
			// A ParseException is rethrown as an ArgumentException for the "text" argument,
			// carrying the parser's message.
			return parse(text);
		}
		catch (ParseException parseEx)
		{
			throw new ArgumentException(
					"text", "invalid IML: %s", parseEx.getMessage());
		}
	}

	public static IMLText parse(String text) throws ParseException
	{
		if (text == null)
			throw new NullArgumentException("text");

		StringCharIterator stringIter = new StringCharIterator(text);
		IMLParser parser = new IMLParser(stringIter);
		parser.parse();
		// The flag is read only after parse() has consumed all the input. Markup that holds only
		// elements and no content counts as empty.
		var bIsEmpty = !parser.hasContent();
		return new IMLText(text, bIsEmpty);
	}

	public static IMLText normalize(String text) throws ParseException
	{
		return normalize(text, Flags.empty());
	}
	
	public static IMLText normalize(String text,
			Flags<IMLParser.Option> options) throws ParseException
	{
		if (text == null)
			throw new NullArgumentException("text");

		StringCharIterator stringIter = new StringCharIterator(text);
		IMLParser parser = new IMLNormalizer(stringIter, options);
		// The normalizer's output, not the input, is stored, so equals and hashCode work on the
		// normalized form.
		String normText = parser.parse().toString();
		var bIsEmpty = !parser.hasContent();
		return new IMLText(normText, bIsEmpty);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Equality is exact string comparison of the stored markup, so equivalent but differently
		// written IML is unequal unless both sides were normalized.
		return obj instanceof IMLText imlText && getText().equals(imlText.getText());
	}

	@Override
	public int hashCode()
	{
		// The hash depends only on the text, which matches equals.
		return 371 + getText().hashCode();
	}

	@Override
	public TextFormat getFormat()
	{
		return TextFormat.IML;
	}
	
	@Override
	public boolean isEmpty()
	{
		return m_bIsEmpty;
	}
	
	@Override
	public PlainText toPlainText()
	{
		return new PlainText(toPlainString());
	}
	
	@Override
	public String toPlainString()
	{
		try
		{
			// The stored markup is re-parsed on every call. Because it was parsed when
			// constructed, a ParseException is not expected here, and toString() is only a
			// fallback.
			StringCharIterator stringIter = new StringCharIterator(getText());
			var formatter = new PlainTextFormatter(stringIter);
			return formatter.format();
		}
		catch (ParseException parseEx)
		{
			assert(false);
			return toString();
		}
	}

	@Override
	public IMLText toIMLText()
	{
		return this;
	}
	
	@Override
	public String toIMLString()
	{
		return getText();
	}
	
	private static final class PlainTextFormatter extends IMLParser
	{
		PlainTextFormatter(CharIterator iter) 
		{
			super(iter);
			
			// The initial capacity is the remaining markup length plus one; the StringBuilder
			// grows if the output is longer.
			m_plainText = new StringBuilder((iter.getEndIndex() - iter.getIndex()) + 1);
		}
		
		String format() throws ParseException
		{
			parse();
			return m_plainText.toString();
		}

		@Override
		protected void beginElement(ElementType elemType, Map<String, String> attrs)
		{
			// Bold, italic and underline produce no plain-text output, and element types not
			// listed here fail with an AssertionError.
			switch (elemType)
			{
			case Paragraph:
			case Indent:
				beginParagraph(elemType);
				break;
			
			case Bold:
			case Italic:
			case Underline:
				// ignore
				break;
				
			case OrderedList:
			case UnorderedList:
				beginList(elemType);
				break;

			case ListItem:
				beginListItem();
				break;
				
			case Link:
				beginLink(attrs);
				break;
				
			default:
				throw new AssertionError(elemType);
			}
		}

		@Override
		protected void endElement(ElementType elemType)
		{
			switch (elemType)
			{
			case Paragraph:
			case Indent:
				endParagraph(elemType);
				break;

			case Bold:
			case Italic:
			case Underline:
				// ignore
				break;
				
			case OrderedList:
			case UnorderedList:
				endList(elemType);
				break;
				
			// Nothing happens at the end of an item; the next item's marker or the end of the list
			// supplies the line breaks.
			case ListItem:
				// ignore
				break;
				
			case Link:
				endLink();
				break;
				
			default:
				throw new AssertionError(elemType);
			}
		}

		@Override
		protected void emptyElement(ElementType elemType, Map<String, String> attrs)
		{
			switch (elemType)
			{
			case LineBreak:
				lineBreak(); 
				break;
			
			default:
				throw new AssertionError(elemType);
			}
		}

		@Override
		protected void whitespace()
		{
			// A space is only noted, never written, here, and only right after character content.
			// Leading whitespace and runs of whitespace therefore collapse into at most one space,
			// which prepareAppendContent writes before the next characters.
			if (m_paraState == ParaState.CharContent)
			{
				m_paraState = ParaState.Whitespace;
				
				if (m_bInLinkContent)
					m_bSepLinkWithWS = true;
			}
		}

		@Override
		protected void characters(char[] ach, int iStart, int cch)
		{
			assert(cch != 0);
			
			// This writes any pending newlines and indentation, or a single pending space, before
			// the run.
			prepareAppendContent("");
			
			var plainText = m_plainText;
			var iEndContent = iStart + cch;

			int i;
			for (i = iStart; i < iEndContent; i++)
			{
				if (ach[i] == NBSP)
				{
					// Append consecutive non-NBSP characters
					if (i > iStart)
						plainText.append(ach, iStart, i - iStart);
					
					// NBSP -> ' '
					plainText.append(' ');
					
					iStart = i + 1;
				}
			}
			
			// Append any final non-NBSP characters
			if (i > iStart)
				plainText.append(ach, iStart, i - iStart);

			m_paraState = ParaState.CharContent;
			
			if (m_bInLinkContent)
				m_bHaveLinkText = true;
		}

		private void beginParagraph(ElementType elemType)
		{																										
			assert(m_paraState == ParaState.None);
			
			beginBlock(elemType);
			
			m_paraState = ParaState.Start;
		}
		
		private void endParagraph(ElementType elemType)
		{
			assert(m_paraState != ParaState.None);
			
			endBlock(elemType);
			
			int cPendingBreaks;
			
			// A paragraph still in Start state had no content, so the pending count is kept
			// unchanged. Otherwise one newline is pending, or two inside no list, giving a blank
			// line after a top-level paragraph.
			if (m_paraState == ParaState.Start)
			{
				cPendingBreaks = m_cPendingLineBreaks;
			}
			else
			{
				cPendingBreaks = 1;
				
				if (m_innerList == null)
					cPendingBreaks++;
			}
			
			m_cPendingLineBreaks = cPendingBreaks;
			m_paraState = ParaState.None;
		}
		
		private void beginList(ElementType elemType)
		{
			// Lists form a stack through outer, with m_innerList as its top.
			m_innerList = new List(elemType, m_innerList);
			beginBlock(elemType);
		}
		
		private void endList(ElementType elemType)
		{
			endBlock(elemType);
			
			m_innerList = m_innerList.outer;
			
			// Leaving the outermost list requests a blank line before the following content.
			if (m_innerList == null)
				m_cPendingLineBreaks = 2;
		}
		
		private void beginListItem()
		{
			List innerList = m_innerList;
			
			String marker;
			if (innerList.type == ElementType.UnorderedList)
			{
				marker = innerList.marker;
			}
			else
			{
				// The counter is incremented before use, so the first item gets "1.".
				marker = String.format(Locale.ROOT, "%d.", ++innerList.counter);
			}
			
			prepareAppendContent(marker);
		}
		
		private void beginLink(Map<String, String> attrs)
		{
			String targetAddr = attrs.get("target");
			
			if (targetAddr == null)
				throw new AssertionError("target attribute missing");
		
			m_linkTarget = targetAddr;
			m_bInLinkContent = true;
			m_bHaveLinkText = false;
			// A link that starts right after text, with no space, has its bracketed target
			// separated only if whitespace or a line break occurs inside the link.
			m_bSepLinkWithWS = (m_paraState != ParaState.CharContent);
		}
		
		private void endLink()
		{
			String target = m_linkTarget;
			
			int cchTarget = target.length();
			
			// One spare slot is kept on each side, so the bracketed form can reuse the same array.
			char[] ach = new char[cchTarget + 2];
			target.getChars(0, cchTarget, ach, 1);
			
			boolean bSepWithWS = (m_paraState != ParaState.CharContent);
			
			// With link text, the output is, for example, "see here [x]" for a link with text
			// "here" and target "x"; without text, it is just "see x".
			if (!m_bHaveLinkText)
			{
				characters(ach, 1, cchTarget);
			}
			else
			{
				if (!bSepWithWS && m_bSepLinkWithWS)
					whitespace();
				
				ach[0] = '[';
				ach[cchTarget + 1] = ']';
				characters(ach, 0, cchTarget + 2);
			}
			
			// Whitespace that ended the link text is moved to after the bracketed target.
			if (bSepWithWS)
				whitespace();
			
			m_bInLinkContent = false;
		}
		
		private void beginBlock(ElementType elemType)
		{
			// Indentation adds up across nested blocks: paragraphs add 0, while Indent and lists
			// add 4.
			m_blockIndent += getBlockIndent(elemType);
		}
		
		private void endBlock(ElementType elemType)
		{
			m_blockIndent -= getBlockIndent(elemType);
		}
		
		private void lineBreak()
		{
			emitPendingLineBreaks();
			
			// LineBreak state makes the next content start one new line, at block indentation.
			m_paraState = ParaState.LineBreak;
			
			if (m_bInLinkContent)
				m_bSepLinkWithWS = true;
		}
		
		private void prepareAppendContent(String listMarker)
		{
			var plainText = m_plainText;
			var paraState = m_paraState;
			
			if (emitPendingLineBreaks())
			{
				// Pending break(s)
				assert(listMarker.isEmpty() ? 
					(paraState == ParaState.Start || paraState == ParaState.LineBreak) :
					paraState == ParaState.None);
				
				int currIndent = m_lineIndent;
				int targetIndent = m_blockIndent;
				
				if (listMarker.isEmpty())
				{
					// Add block indentation
					while (currIndent < targetIndent)
					{
						plainText.append(' ');
						currIndent++;
					}
				}
				else
				{
					// Outdent to list content indent
					targetIndent -= (listMarker.length() + 1);
					
					while (currIndent < targetIndent)
					{
						plainText.append(' ');
						currIndent++;
					}

					// Insert list marker
					plainText.append(listMarker);
					currIndent += listMarker.length();
					
					// Add space after list marker
					plainText.append(' ');
					currIndent++;
				}
				
				m_lineIndent = currIndent;
			}
			else
			{
				assert(listMarker.isEmpty());
				assert(paraState == ParaState.CharContent || paraState == ParaState.Whitespace);
				
				// On a continuing line, the only separator is the one space noted by whitespace().
				if (paraState == ParaState.Whitespace)
					plainText.append(' ');
			}
		}
		
		private boolean emitPendingLineBreaks()
		{
			switch (m_paraState)
			{
			case None:
			case Start:
				// Pending break(s)
				int cPendingBreaks;
				// In None or Start state, the pending newlines are written and the column resets
				// to 0. If none are pending, the column is kept, so a paragraph's content
				// continues on the line after a list marker. Both cases report a fresh line start.
				if ((cPendingBreaks = m_cPendingLineBreaks) > 0)
				{
					var plainText = m_plainText;
					
					do
					{
						plainText.append('\n');
					}
					while (--cPendingBreaks > 0);

					m_cPendingLineBreaks = 0;
					
					m_lineIndent = 0;
				}
				return true;
				
			case CharContent:
			case Whitespace:
				// Continuation of current line
				return false;
				
			case LineBreak:
				// Single line break request
				m_plainText.append('\n');
				
				m_lineIndent = 0;
				
				return true;

			default:
				throw new AssertionError(m_paraState);
			}
		}
		
		private static int getBlockIndent(ElementType elemType)
		{
			int indent;
			
			switch (elemType)
			{
			case Paragraph:
				indent = PARA_INDENT;
				break;
			
			case Indent:
				indent = BLOCK_INDENT;
				break;

			case OrderedList:
				indent = ORDERED_LIST_INDENT;
				break;
				
			case UnorderedList:
				indent = UNORDERED_LIST_INDENT;
				break;
			
			default:
				throw new AssertionError();
			}
			
			return indent;
		}
		
		private static final class List
		{
			List(ElementType elemType, List outer)
			{
				assert(elemType.isList());

				this.type = elemType;
				this.outer = outer;
	
				// Only enclosing unordered lists count toward the depth. An unordered list inside
				// an ordered list inside an unordered list has depth 1 and uses "o".
				if (elemType == ElementType.UnorderedList)
				{
					// Determine nesting depth of unordered lists.
					// This affects the choice of list marker
					var nestDepth = 0;
					
					while (outer != null)
					{
						if (outer.type == ElementType.UnorderedList)
							nestDepth++;
						
						outer = outer.outer;
					}
					
					String marker;
				
					// The markers repeat every four nesting levels,
					// so case 0 also covers nesting depth 4.
					switch (nestDepth & 3)
					{
					case 0:
						// nesting depth 0 (outer level)
						marker = "*";
						break;
						
					case 1:
						// nesting depth 1
						marker = "o";
						break;
						
					case 2:
						// nesting depth 2
						marker = "+";
						break;
						
					case 3:
						// nesting depth 3
						marker = "#";
						break;
	
					default:
						throw new AssertionError(nestDepth);
					}
					
					this.marker = marker;
				}
			}
			
			final ElementType type;
			final List outer;
			/**
			 * counter is used only by ordered lists, and marker is set only for unordered lists.
			 */
			int counter;
			String marker;
		}

		private final StringBuilder m_plainText;
		private int m_blockIndent;
		private int m_lineIndent;
		/**
		 * None means outside any paragraph, Start means inside a paragraph with no content yet,
		 * and LineBreak means an explicit break is waiting.
		 */
		private ParaState m_paraState = ParaState.None;
		/**
		 * Newlines owed before the next content. They are written lazily, so trailing block ends
		 * produce no output.
		 */
		private int m_cPendingLineBreaks;
		private List m_innerList;
		private String m_linkTarget;
		private boolean m_bInLinkContent;
		private boolean m_bHaveLinkText;
		private boolean m_bSepLinkWithWS;
		
		private enum ParaState
		{
			None,
			Start,
			CharContent,
			Whitespace,
			LineBreak
		}

		private static final char NBSP = '\u00a0';
		
		private static final int BLOCK_INDENT = 4;
		private static final int PARA_INDENT = 0;
		
		private static final int ORDERED_LIST_INDENT = PARA_INDENT + 4;
		private static final int UNORDERED_LIST_INDENT = PARA_INDENT + 4;
	}

	/**
	 * Fixed at construction from the parser's content check, and not derived from the length of
	 * the text.
	 */
	private final boolean m_bIsEmpty;
}
