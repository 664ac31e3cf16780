package egr.eai.iml;

import egr.generic.CharIterator;
import egr.generic.Flag;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.StringCharIterator;
import egr.generic.Util;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

/**
 * <p>
 * Parsing engine for IML documents.
 * </p>
 */
public class IMLParser
{
    //------------------------------------
    // Constructors
    //------------------------------------

    /**
     * <p>
     * Initializes a parser on a given character iterator using the default
     * set of options.
     * </p>
     * 
     * @param iter
     *        character iterator providing the input data;
     *        must not be {@code null}
     * @throws NullArgumentException
     *         if {@code iter} is {@code null}
     */
    public IMLParser(CharIterator iter)
    {
        this(iter, Flags.empty());
    }

    /**
     * <p>
     * Initializes a parser on a given character iterator using a given set of
     * options.
     * </p>
     * 
     * @param iter
     *        character iterator providing the input data;
     *        must not be {@code null}
     * @param options
     *        options to apply to the parsing
     * @throws NullArgumentException
     *         if {@code iter} is {@code null}
     */
    public IMLParser(CharIterator iter, Flags<Option> options)
    {
        if (iter == null)
            throw new NullArgumentException("iter");
        m_iter = iter;
        m_options = options;
        m_attributes = new LinkedHashMap<String, String>();
        // Handlers get this read-only view of the live map. Its contents change when the next
        // element's attributes are parsed.
        m_attrView = Collections.unmodifiableMap(m_attributes);
    }

    //------------------------------------
    // Public methods
    //------------------------------------

    /**
     * <p>
     * Parses the IML document associated with this parser.
     * </p>
     * <p>
     * Parse results are reported via the protected callback methods.
     * </p>
     * 
     * @return A reference to {@code this}
     * @throws ParseException
     *         if there is an IML syntax error
     */
    public IMLParser parse() throws ParseException
    {
        // (1) iterate through the top-level content model
        int c = parseContent(ElementType.Block, m_iter.currentCodePoint());
        // Top-level parsing stops only at '}' or end-of-input.
        assert (c == DONE || c == '}');
        // (2) finish iteration
        if (c == '}')
            throw newParseException("unexpected '}'");
        return this;
    }

    /**
     * <p>
     * Returns whether the input document actually has any content and is
     * thus not empty.
     * </p>
     * <p>
     * This method can only be called productively after {@link #parse()}
     * has been invoked.
     * </p>
     * <p>
     * Note: List elements, even empty ones, are considered to have
     * content.
     * </p>
     * 
     * @return
     * <ul><li>{@code true}:
     *         the document has textual content, line breaks or list
     *         elements
     *     <li>{@code false}:
     *         the document has no elements with content, that is, it might
     *         have elements and attributes but no textual content and no
     *         list elements</ul>
     */
    public boolean hasContent()
    {
        // Set by text, line breaks and list items. It stays false before parse() runs.
        return m_hasContent;
    }

    /**
     * <p>
     * Validates a raw IML document.
     * </p>
     * <p>
     * Invokes {@link #parse()} with a temporary parser object.
     * </p>
     * 
     * @param text
     *        IML source
     * @throws ParseException
     *         if an error occurs during parsing
     */
    public static void validate(String text) throws ParseException
    {
        // Uses the default (empty) option set, so WrapInlineContent and AllowEmptyAsNoContent are
        // off.
        new IMLParser(new StringCharIterator(text)).parse();
    }

    /**
     * <p>
     * Performs a silent validation of a raw IML document.
     * </p>
     * @param text
     *        IML source
     * @return
     * <ul><li>{@code true} - if and only if {@code text} is valid IML
     *                         according to the current implementation
     *     <li>{@code false} - otherwise</ul>
     */
    public static boolean isValidIML(String text)
    {
        try {
            validate(text);
            return true;
        }
        catch (ParseException exc) {
            // Only ParseException means invalid. Any other exception propagates to the caller.
            return false;
        }
    }

    /**
     * <p>
     * Tells the caller whether the given Unicode code point can be used as the
     * first character of an IML tag name.
     * </p>
     * 
     * @param cp
     *        A Unicode code point in the range [U+0000, U+10FFFF]
     * @return
     * <ul><li>{@code true} &quot;if and only if {@code cp} represents an
     *         <em>IML tag name start character</em>&quot;; this means:
     *         <ul><li>{@code cp} represents a lowercase ASCII letter [a&ndash;z]
     *         U+0061..U+007A</ul>
     *     <li>{@code false} if it does not</ul>
     */
    public static boolean isTagNameStartChar(int cp)
    {
        return isAsciiLower(cp);
    }

    /**
     * <p>
     * Tells the caller whether the given Unicode code point can be used as a
     * non-initial character of an IML tag name.
     * </p>
     * 
     * @param cp
     *        A Unicode code point in the range [U+0000, U+10FFFF]
     * @return
     * <ul><li>{@code true} &quot;if and only if {@code cp} represents an
     *         <em>IML tag name character</em>&quot;; this means:
     *         <ul><li>{@code cp} represents a lowercase ASCII letter [a&ndash;z]
     *         U+0061..U+007A or
     *         <li>{@code cp} represents an ASCII decimal digit [0&ndash;9]
     *         U+0030..U+0039</ul>
     *     <li>{@code false} if it does not</ul>
     */
    public static boolean isTagNameChar(int cp)
    {
        return isAsciiLower(cp) || isAsciiDigit(cp);
    }

    /**
     * <p>
     * Tells the caller whether the given Unicode code point can be used as the
     * first character of an IML attribute name.
     * </p>
     * 
     * @param cp
     *        A Unicode code point in the range [U+0000, U+10FFFF]
     * @return
     * <ul><li>{@code true} &quot;if and only if {@code cp} represents an
     *         <em>IML attribute name start character</em>&quot;; this means:
     *         <ul><li>{@code cp} (the code point) represents one of the
     *                following Unicode characters:
     *             <ul><li>a lowercase ASCII letter [a&ndash;z]
     *                     U+0061..U+007A
     *                 <li>an underscore (low line) [_] U+005F
     *                 <li>a hyphen-minus [-]  U+002D</ul></ul>
     *     <li>{@code false} if it does not</ul>
     */
    public static boolean isAttributeNameStartChar(int cp)
    {
        return isAsciiLower(cp) || cp == 0x005F || cp == 0x002D;
    }

    /**
     * <p>
     * Tells the caller whether the given Unicode code point can be used as a
     * non-initial character of an IML attribute name.
     * </p>
     * 
     * @param cp
     *        A Unicode code point in the range [U+0000, U+10FFFF]
     * @return
     * <ul><li>{@code true} &quot;if and only if {@code cp} represents an
     *         <em>IML attribute name character</em>&quot;; this means:
     *         <ul><li>{@code cp} represents one of the following Unicode
     *                 characters:
     *             <ul><li>a lowercase ASCII letter [a&ndash;z]
     *                     U+0061..U+007A
     *                 <li>an ASCII decimal digit [0&ndash;9]
     *                     U+0030..U+0039
     *                 <li>an underscore (low line) [_]
     *                     U+005F
     *                 <li>a hyphen-minus [-]
     *                     U+002D</ul></ul>
     *     <li>{@code false} if it does not</ul>
     */
    public static boolean isAttributeNameChar(int cp)
    {
        return (
            isAsciiLower(cp) ||
            isAsciiDigit(cp) ||
            cp == 0x005F || cp == 0x002D
        );
    }

    //------------------------------------
    // Protected methods
    //------------------------------------

    /**
     * <p>
     * Handler function to be invoked when a new element is being started.
     * </p>
     * 
     * @param elemType
     *        type of the element about to be opened;
     *        <strong>must not be modified</strong>
     * @param attributes
     *        element attributes as a map (may be empty);
     *        <strong>this map must not be modified and its contents only
     *        remain valid for the duration of the method call</strong>
     */
    protected void beginElement(ElementType elemType, Map<String, String> attributes)
    {}

    /**
     * <p>
     * Handler function to be invoked when an element is being closed.
     * </p>
     * 
     * @param elemType
     *        type of the element about to be closed;
     *        <strong>must not be modified</strong>
     */
    protected void endElement(ElementType elemType)
    {}

    /**
     * <p>
     * Handler function to be invoked when a new empty element is being opened
     * and immediately closed again.
     * </p>
     * 
     * @param elemType
     *        type of the element about to be opened;
     *        <strong>must not be modified</strong>
     * @param attributes
     *        element attributes as a map (may be empty);
     *        <strong>this map must not be modified and its contents only
     *        remain valid for the duration of the method call</strong>
     */
    protected void emptyElement(ElementType elemType, Map<String, String> attributes)
    {}

    /**
     * <p>
     * Handler function to be invoked when a non-empty whitespace sequence is
     * found between non-whitespace sequences.
     * </p>
     */
    protected void whitespace()
    {}

    /**
     * <p>
     * Handler function to be invoked when a non-empty textual content sequence
     * is found between tags and/or between tags and whitespace or ends of
     * input.
     * </p>
     * <p>
     * The characters that correspond to {@code characters}[{@code offs}]
     * through {@code characters}[{@code offs}+{@code len}-1] are only
     * guaranteed to remain valid for the duration of the method call.
     * </p>
     * 
     * @param characters
     *        character data block; if {@code characters} is a temporary buffer
     *        and {@code offs}/{@code len} are used to represent the
     *        actual area filled with characters, then a method
     *        implementation will (typically) have to create a copy of
     *        the character contents if it is retaining them after having
     *        returned from the method
     * @param offs
     *        offset of first relevant character within {@code characters}
     * @param len
     *        number of relevant characters within {@code characters};
     *        will always be strictly positive
     */
    protected void characters(char[] characters, int offs, int len)
    {}

    /**
     * <p>
     * Handler function to be invoked if a terminal whitespace sequence in a
     * character data sequence has to be deleted (typically an
     * alternative interpretation of the whitespace based on element type
     * and position).
     * </p>
     */
    protected void deleteTrailingWhitespace()
    {}

    //------------------------------------
    // Internal methods
    //------------------------------------

    // --- Main parsing ---

    private int parseContent(ElementType parentType, int cp) throws ParseException
    {
        // -- set up local state --

        // [ws-sync-a]
        if (parentType.getCategory() != ContentType.Inline)
            m_wsState = WhitespaceState.SuppressLeading;

        // determine inline mode
        Flags<ContentType> contentModel = getContentModel(parentType);
        InlineMode inlineMode;
        // NoInline rejects text, Inline accepts it directly, and MaybeInline (both block and
        // inline allowed) wraps the first inline content in an automatic paragraph.
        if (!contentModel.test(ContentType.Inline))
            inlineMode = InlineMode.NoInline;
        else if (contentModel.test(ContentType.Block))
            inlineMode = InlineMode.MaybeInline;
        else
            inlineMode = InlineMode.Inline;

        // cache iterator for quicker access (hopefully)
        CharIterator iter = m_iter;

        // -- parse --

        while (cp != DONE && cp != '}') // => main work loop <=
        {
            if (cp == '@') // ========== element ===========================
            {
                // (1) parse element tag
                ElementType elemType = parseTag(iter, iter.nextCodePoint());

                // (2) prepare and parse content
                cp = iter.currentCodePoint();

                // --- set interactive lock ---
                boolean hasInteractiveLock =
                    elemType != null && elemType.isInteractive();
                // Only one interactive element may be open at a time. The flag is set here and
                // cleared once the element and all its content are done, so any interactive
                // descendant fails.
                if (hasInteractiveLock)
                {
                    if (m_interactive)
                        throw newParseException("nested interactive elements are not allowed");
                    m_interactive = true;
                }

                // --- parse attributes ---
                m_attributes.clear();
                // '[' introduces the attribute list. Attributes are cleared first so handlers
                // never see values from a previous element.
                if (cp == '[')
                    cp = parseAttributes(iter, iter.nextCodePoint());

                // (3) dispatch content (empty/non-empty)
                if (hasContent(elemType, iter, cp))
                {
                    // --- non-empty element ---
                    cp = iter.currentCodePoint(); // iterator is on element content -> cp
                    if (elemType == null)
                    {
                        // (4) non-empty element: unknown
                        // -> ignore, but parse content to check syntax

                        // Note: If inline mode is auto-para-mode then what we are parsing
                        // here is most likely some text. So we know for certain that content
                        // would need to be wrapped into a paragraph - which we can do:
                        cp = parseContent(
                            inlineMode == InlineMode.AutoPara ? ElementType.Paragraph : parentType,
                            cp
                        );
                        assert cp == '}' || cp == DONE; // did parse until terminator or end of stream
                        // parseContent stops only at '}' or end-of-input. Reaching the end here
                        // means the '{' was never closed.
                        if (cp == DONE)
                            throw newParseException("unexpected end-of-input in unknown element");
                    }
                    else
                    {
                        // (4) non-empty element: known
                        inlineMode = prepareElement(parentType, inlineMode, elemType); // prepare this element
                        beginElement(elemType, m_attrView); // notify handler of upcoming element
                        cp = parseContent(elemType, cp); // parse element content
                        assert cp == '}' || cp == DONE; // did parse until terminator or end of stream
                        if (cp == DONE)
                            throw newParseException("unexpected end-of-input in element '%s'", elemType);
                        endElement(elemType); // finish element inside handler
                        // A list item sets m_hasContent even when it contains no text, which is
                        // why hasContent() reports empty items as content.
                        if (elemType == ElementType.ListItem) // list items are content (even when empty)
                            m_hasContent = true;
                    }
                }
                else if (elemType != null)
                {
                    // --- empty element ---
                    inlineMode = prepareElement(parentType, inlineMode, elemType); // prepare element
                    emptyElement(elemType, m_attrView); // notify handler of empty element
                    // A line break acts as a whitespace boundary. A whitespace() already reported
                    // before it is retracted, and whitespace directly after it is suppressed.
                    if (elemType == ElementType.LineBreak)
                    {
                        // [ws-sync-br]
                        if (m_wsState == WhitespaceState.SuppressTrailing)
                            deleteTrailingWhitespace();
                        m_wsState = WhitespaceState.SuppressLeading;
                        m_hasContent = true;
                    }
                }

                // --- unset interactive lock ---
                if (hasInteractiveLock)
                    m_interactive = false;

                // This consumes the element's terminator: the closing '}' of its content or its
                // ';'.
                cp = iter.nextCodePoint(); // iterator is past element content -> cp
            }
            else if (isWhitespace(cp)) // ========== whitespace area ===========
            {
                // handle whitespace
                if ((inlineMode == InlineMode.Inline || inlineMode == InlineMode.AutoPara) &&
                    m_wsState == WhitespaceState.PassThrough)
                {
                    // [ws-sync-b2]
                    whitespace();
                    // Whitespace is reported once, right after text, and runs are collapsed. "a
                    // b" gives characters(a), whitespace(), characters(b). SuppressTrailing lets a
                    // later block boundary retract it via deleteTrailingWhitespace().
                    m_wsState = WhitespaceState.SuppressTrailing;
                }
                // Whitespace in NoInline or MaybeInline context, or while suppressed, is skipped
                // without a callback.
                cp = iter.nextCodePoint(); // iterator is past whitespace -> cp
            }
            else // ========== character data ============================
            {
                if (inlineMode == InlineMode.NoInline)
                    throw newParseException("text not allowed in %s", parentType);
                inlineMode = ensureInline(inlineMode);

                // --- read character data ---
                char[] buf = m_buffer;
                int len = 0;
                // A text run ends at whitespace, '@', '}' or end-of-input. '{', ';', '[' and ']'
                // are ordinary text here.
                do
                {
                    // Only "\\", "\@" and "\}" are escapes; the escaped character is stored as
                    // plain text. A backslash before any other character or at end-of-input fails.
                    if (cp == '\\')
                    {
                        cp = iter.nextCodePoint();
                        if (cp == '\\' || cp == '@' || cp == '}')
                            ;
                        else
                            throw newParseException("invalid escape");
                    }
                    // Character.toChars can write two chars (a surrogate pair) for a supplementary
                    // code point, so at least two free slots are kept before writing.
                    if (len + 1 >= buf.length)
                        buf = expandBuffer(buf);
                    len += Character.toChars(cp, buf, len);
                    cp = iter.nextCodePoint();
                } while (
                    cp != DONE && !isWhitespace(cp) && cp != '@' && cp != '}'
                );
                // The do-while stores at least one character, so len is always positive, as
                // characters() promises.
                characters(buf, 0, len); // call handler
                // After text, following whitespace is passed through again.
                m_wsState = WhitespaceState.PassThrough; // [ws-sync-c]
                m_hasContent = true;
                // here: cp == DONE or whitespace or new element or '}'
            }
        }

        // -- clean up --
        if (inlineMode == InlineMode.AutoPara)
            endElement(ElementType.Paragraph);
        // [ws-sync-e]
        if (parentType.getCategory() != ContentType.Inline &&
            m_wsState == WhitespaceState.SuppressTrailing)
        {
            // A block-level container that ends right after reported whitespace retracts it, and
            // the next block starts in suppress-leading state.
            deleteTrailingWhitespace();
            m_wsState = WhitespaceState.SuppressLeading;
        }

        // Returns the terminator: '}' is left for the caller to consume, DONE marks end-of-input.
        return cp;
    }

    private boolean hasContent(ElementType elemType, CharIterator iter, int cp)
        throws ParseException
    {
        // Vom iterator postulierte Zeichenkategorien:
        //  ;   : self-terminating, empty element
        //  {   : covers following content and terminator
        //  }   : ends element group
        final boolean hasContent;
        if (cp == '{')
        {
            cp = iter.nextCodePoint();
            // Unknown elements (null) always take '{' as content, so their content gets parsed.
            if (elemType == null || !elemType.getContentModel().isEmpty())
                hasContent = true;
            else
            {
                // Without AllowEmptyAsNoContent, an element with an empty content model accepts
                // only "{}". With the option, any content after '{' is tolerated and the element
                // is still reported as empty.
                if (cp != '}' && !m_options.test(Option.AllowEmptyAsNoContent))
                    throw newParseException("'%s' cannot be used as a non-empty element", elemType);
                hasContent = false;
            }
        }
        else if (cp == ';')
        {
            // ';' is accepted for unknown elements and for elements with an empty content model
            // only.
            if (elemType == null || elemType.getContentModel().isEmpty())
                hasContent = false;
            else
                throw newParseException("'%s' cannot be used as an empty element", elemType);
        }
        else
            throw newParseException("'{' or ';' expected after tag and optional attributes");
        return hasContent;
    }

    private ElementType parseTag(CharIterator iter, int cp) throws ParseException
    {
        // Vom iterator postulierte Zeichenkategorien:
        //  [  : beginnt Attribut-Liste
        char[] buf = m_buffer;
        int len = 0;

        if (!isTagNameStartChar(cp))
            throw newParseException("character following commercial at ('@') must be a lowercase letter ([a-z])");
        // The buffer always holds at least 7 chars, so the first character needs no capacity
        // check.
        buf[len++] = (char)cp; // first character is already validated (cp in [a-z])
        while (isTagNameChar(cp = iter.nextCodePoint()))
        {
            // Tag and attribute name characters are ASCII only, so one free slot per write is
            // enough here.
            if (len == buf.length)
                buf = expandBuffer(buf);
            buf[len++] = (char)cp;
        }

        // A null result is handled by parseContent as an unknown element. Its content is
        // syntax-checked but gets no begin or end callbacks of its own.
        return ElementType.fromTag(buf, len);
    }

    private int parseAttributes(CharIterator iter, int cp) throws ParseException
    {
        // Vom iterator postulierte Zeichenkategorien:
        //  ]  : beendet Attribut-Liste
        if (cp != ']')
        {
            do
            {
                // End-of-input is checked before each attribute, including the one right after a
                // ';'.
                if (cp == DONE)
                    throw newParseException("unexpected end-of-input in attr. list");
                cp = parseAttribute(iter, cp);
                if (cp == ']')
                    break;
                else if (cp != ';')
                    throw newParseException("' ' or ']' expected after attribute");
                cp = iter.nextCodePoint();
            } while (true);
        }
        // This steps past the closing ']'. An empty list "[]" is accepted and yields no
        // attributes.
        return iter.nextCodePoint();
    }

    private int parseAttribute(CharIterator iter, int cp) throws ParseException
    {
        // Vom iterator postulierte Zeichenkategorien:
        //  =  : trennt Attributnamen von Attributwert
        //  '  : beendet Attribut-Wert
        //  ]  : beendet Attribut-Liste
        char[] buf = m_buffer;

        // -- parse attribute name --
        if (!isAttributeNameStartChar(cp))
            throw newParseException("first character of attribute name must be a lowercase letter ([a-z]), low line ('_') or hyphen-minus ('-')");
        int len = 0;
        buf[len++] = (char)cp;
        while (isAttributeNameChar(cp = iter.nextCodePoint()))
        {
            if (len == buf.length)
                buf = expandBuffer(buf);
            buf[len++] = (char)cp;
        }
        if (cp != '=')
            throw newParseException("'=' expected after attribute name");
        String attrName = new String(buf, 0, len);

        // -- parse attribute value --
        cp = iter.nextCodePoint();
        int q = cp;
        if (q != '\'' && q != '\"')
            throw newParseException("attribute value expected to start with apostrophe ('\\'') or quotation mark ('\"')");
        len = 0;
        // Example: the value 'it''s' yields it's. A single closing quote ends the value, and the
        // character after it is kept in cp.
        do // parse; a doubled quote character stands for the quote itself
        {
            cp = iter.nextCodePoint();
            if (cp == q)
            {
                cp = iter.nextCodePoint();
                if (cp != q)
                    break;
            }
            else if (cp == DONE)
                throw newParseException("unexpected end-of-input in attribute value");
            if (len + 1 >= buf.length)
                buf = expandBuffer(buf);
            len += Character.toChars(cp, buf, len);
        } while (true);
        String attrValue = new String(buf, 0, len);
        // putIfAbsent returns the earlier value for a repeated name, so a non-null result means a
        // duplicate. The parse fails instead of overwriting.
        if (m_attributes.putIfAbsent(attrName, attrValue) != null)
            throw newParseException("duplicate attribute '%s'", attrName);

        // The character after the closing quote must be ';' (next attribute) or ']' (end of list).
        // parseAttributes enforces this.
        return cp; // character following the closing quote
    }

    // --- Element content & whitespace related parsing ---

    private InlineMode prepareElement(
        ElementType parentType, InlineMode inlineMode, ElementType elemType)
        throws ParseException
    {
        // check element type
        ContentType type = elemType.getCategory();
        // The parent's effective model is used, so WrapInlineContent also admits inline children
        // in block containers.
        if (!getContentModel(parentType).test(type))
            throw newParseException("%s not allowed in %s", elemType, parentType);

        // retrieve attributes
        Map<String, AttrDefinition> attrDefs = elemType.getAttributes();
        Map<String, String> attrValues = m_attributes;

        // check present attributes
        if (!attrValues.isEmpty())
        {
            // An element type that defines no attributes silently drops every attribute given to
            // it.
            if (attrDefs.isEmpty())
                attrValues.clear(); // do not give those attrs to the handler
            else
            {
                for (Iterator<Entry<String, String>> i = attrValues.entrySet().iterator(); i.hasNext();)
                {
                    Entry<String, String> csr = i.next();
                    String key = csr.getKey();
                    String val = csr.getValue();
                    AttrDefinition def = attrDefs.get(key);
                    if (def == null)
                    {
                        i.remove(); // undefined attribute: do not give it to the handler
                        continue;
                    }
                    switch (def.test(val))
                    {
                        // Removal goes through the iterator so the map can change during
                        // iteration. The handler then never sees ignored attributes.
                        case Ignore: i.remove(); break;
                        case Invalid: throw newParseException("attribute '%s' of @%s has invalid value", key, elemType.toTag());
                        default:
                    }
                }
            }
        }

        // check missing mandatory attributes
        for (Entry<String, AttrDefinition> csr : attrDefs.entrySet())
        {
            String name = csr.getKey();
            AttrDefinition def = csr.getValue();
            // This runs after Ignore entries are removed, so a mandatory attribute whose value was
            // ignored counts as missing.
            if (def.isMandatory() && !attrValues.containsKey(name))
                throw newParseException("attribute '%s' of @%s missing", name, elemType.toTag());
        }

        // [ws-sync-b]
        if (type == ContentType.Inline)
        {
            inlineMode = ensureInline(inlineMode);
        }
        else
        {
            inlineMode = ensureNonInline(inlineMode);
        }
        return inlineMode;
    }

    private InlineMode ensureInline(InlineMode inlineMode)
    {
        // The first inline item in a MaybeInline container opens a paragraph with no attributes.
        // The mode becomes AutoPara until a block element or the end of the container closes it.
        if (inlineMode == InlineMode.MaybeInline)
        {
            beginElement(ElementType.Paragraph, Collections.<String, String>emptyMap());
            inlineMode = InlineMode.AutoPara;
            // Whitespace at the start of the automatic paragraph is suppressed.
            m_wsState = WhitespaceState.SuppressLeading;
        }
        return inlineMode;
    }

    private InlineMode ensureNonInline(InlineMode inlineMode)
    {
        // [ws-sync-d]
        if (inlineMode == InlineMode.AutoPara)
        {
            // A block element closes the automatic paragraph and returns to MaybeInline, so later
            // text opens a new paragraph. The paragraph is closed before any trailing whitespace
            // is retracted.
            endElement(ElementType.Paragraph);
            inlineMode = InlineMode.MaybeInline;
            if (m_wsState == WhitespaceState.SuppressTrailing)
                deleteTrailingWhitespace();
            m_wsState = WhitespaceState.SuppressLeading;
        }
        return inlineMode;
    }

    // --- Utility methods ---

    private Flags<ContentType> getContentModel(ElementType elemType)
    {
        Flags<ContentType> base = elemType.getContentModel();
        // With WrapInlineContent, any model containing Block also gains Inline. That turns such
        // containers into MaybeInline ones.
        if (m_options.test(Option.WrapInlineContent) && base.test(ContentType.Block))
            base = base.set(ContentType.Inline);
        return base;
    }

    private ParseException newParseException(String msg, Object... args)
    {
        return Util.gNewParseException(m_iter, msg, args);
    }

    private char[] expandBuffer(char[] buf)
    {
        // Callers must pass the current m_buffer. Otherwise the expanded copy would replace a
        // buffer the caller isn't using.
        assert m_buffer == buf;
        // Growth doubles the length and adds one, so 7 becomes 15, then 31, then 63. The new array
        // is stored back into m_buffer so later reads of the field see it.
        char[] newBuf = Arrays.copyOf(buf, (buf.length << 1) | 1);
        m_buffer = newBuf;
        return newBuf;
    }

    // --- Character classification ---

    private static boolean isWhitespace(int cp)
    {
        // Accepts space, tab, LF, FF and CR; vertical tab (0x0B) is excluded.
        return cp == ' ' || (cp >= 0x0009 && cp <= 0x000D && cp != 0x000B);
    }

    private static boolean isAsciiDigit(int cp)
    {
        return cp >= '0' && cp <= '9';
    }

    private static boolean isAsciiLower(int cp)
    {
        return cp >= 'a' && cp <= 'z';
    }

    //------------------------------------
    // Nested types
    //------------------------------------

    /**
     * <p>
     * Set of parsing options.
     * </p>
     */
    public static enum Option
    implements Flag<Option>
    {
        /**
         * <p>
         * Allows inline content in elements whose content model includes
         * block content; such inline content is wrapped into an
         * automatically generated paragraph element.
         * </p>
         */
        WrapInlineContent,
        /**
         * <p>
         * Tolerates a non-empty content group after an element whose content
         * model is empty instead of reporting an error; the element is then
         * reported as an empty element.
         * </p>
         */
        AllowEmptyAsNoContent;

        /**
         * Each option is one bit of an int, so a given option's bit depends on its declaration
         * order.
         */
        private final int m_mask = 1 << ordinal();
        private final Flags<Option> m_flags;

       {
            m_flags = new Flags<Option>(this);
       }

        @Override public int value()
        {
            return m_mask;
        }

        @Override public Flags<Option> flags()
        {
            return m_flags;
        }
    }

    private enum InlineMode
    {
        NoInline,
        MaybeInline, /* first content will determine mode */
        AutoPara,
        Inline;
    }

    private static enum WhitespaceState
    {
        PassThrough,
        SuppressLeading,
        SuppressTrailing
    }

    //------------------------------------
    // Internal constants
    //------------------------------------

    private static final int DONE = -1;

    //------------------------------------
    // Fields
    //------------------------------------

    private final CharIterator m_iter;
    private final Flags<Option> m_options;
    private final Map<String, String> m_attributes;
    private final Map<String, String> m_attrView;
    private char[] m_buffer;
    {
        // Shared scratch buffer for tag names, attribute names and values, and text runs. Each use
        // starts writing at index 0.
        m_buffer = new char[7];
    }
    private WhitespaceState m_wsState;
    private boolean m_hasContent;
    private boolean m_interactive;
}
