package egr.eai.ofml;

import egr.eai.ofml.oi.ChoiceListType;
import egr.eai.ofml.oi.PropDef;
import egr.epr.ieee754.Decimal64;
import egr.generic.CType;
import egr.generic.Immutable;
import egr.generic.Strings;
import egr.generic.Util;
import egr.generic.gdr.GDRArray;
import egr.generic.gdr.GDRBoolean;
import egr.generic.gdr.GDRNull;
import egr.generic.gdr.GDRNumber;
import egr.generic.gdr.GDRString;
import egr.generic.gdr.GDRValue;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

//<editor-fold defaultstate="collapsed" desc="Template">
/**
 * The {@code OFMLFormat} utility class creates a simple ODL-like format syntax
 * tree when parsing OFML symbolic formats.
 *
 */
//</editor-fold>
public abstract class OFMLFormat {
    //<editor-fold defaultstate="collapsed" desc="Template">
    /**
     * Creates a format syntax tree for one value.
     * <p>
     * The resulting format syntax tree consists of
     * <ul>
     * <li>{@code null} for the term {@code NULL}</li>
     * <li>{@link Symbol} for each term representing a symbol</li>
     * <li>{@link String} for each term representing a quoted string</li>
     * <li>{@link Name} for each term representing a qualified name</li>
     * <li>an {@link Integer} or {@link Decimal64} for each numeric term</li>
     * <li>a {@code List<?>} containing the parsed elements for each sequence
     * term</li>
     * </ul>
     * </p>
     *
     * @param pctx the value to parse as {@link IOFMLParseContext}, at whose
     * index position the value begins. After returning, the index is behind the
     * value, i.e. pointing to the next character after the value. If the
     * following {@code check} parameter has the value {@code true}, the index
     * points behind the trailing space characters.
     * @param check an indicator specifying if characters other than space
     * characters after the parsed value should throw a {@link ParseException}
     * (value {@code true}) or if they should be left uninterpreted (value
     * {@code false})
     * @return the format syntax tree of the ODL format value as objects noted
     * above
     * @throws ParseException if the data stream contains invalid character
     * sequences
     */
    //</editor-fold>
    public static Object parse(
            final IOFMLParseContext pctx,
            final boolean check) throws ParseException {
        Object value = null;

        char ch = skipSpace(pctx);
        if (ch == CharacterIterator.DONE) {
            throw Util.gNewParseException(pctx, "unexpected end of string");
        }

        if (checkPending(pctx, ch, "Symbol")) {
            value = parseSymbol(pctx);
        } else if (ch == '@' || ch == '[') {
            final char endChar;
            if (ch == '[') {
                endChar = ']';
            } else {
                // Only "@[" and "@(" open a sequence. Any other character after '@' makes the '@'
                // the start of a symbol, so the index is stepped back onto it before parseSymbol.
                final char cchNext = pctx.next();
                if (cchNext == '[') {
                    endChar = ']';
                } else if (cchNext == '(') {
                    endChar = ')';
                } else {
                    endChar = CharacterIterator.DONE;
                }
            }
            if (endChar == CharacterIterator.DONE) {
                pctx.previous();
                value = parseSymbol(pctx);
            } else {
                // Steps over the opening bracket, which is the current character in both the "["
                // and "@[" forms. Sequence elements are parsed with check false, so separators and
                // the closing bracket are left for parseToEndOfSequence.
                pctx.next();
                value = parseToEndOfSequence(pctx, false, endChar);
            }

        } else if (ch == '\"') {
            value = parseString(pctx);
        } else if (checkPending(pctx, ch, "NULL")) {
            // checkPending restored the index to the 'N', so the four characters of "NULL" are
            // skipped here.
            pctx.setIndex(pctx.getIndex() + 4);
            value = null;
        } else if (CType.isAsciiAlpha(ch) || (ch == '_') || (ch == ':')) {
            final StringBuilder name = new StringBuilder();
            do {
                name.append(ch);
                ch = pctx.next();
            } while (CType.isAsciiAlNum(ch)
                    || (ch == '_')
                    || (ch == ':')
                    || (ch == '.'));
            value = new Name(name.toString());
        } else {
            // Tells integers from decimals without consuming input. For example, "12" gives an
            // Integer, while "1.5" and "1e3" give a Decimal64.
            if (!mayBeFloat(pctx, ch)) {
                value = Strings.gParseInt(pctx, 0);
            } else {
                value = Strings.gParseDecimal64(pctx);
            }
        }

        if (check) {
            checkEndOfString(pctx);
        }

        return value;
    }

    //<editor-fold defaultstate="collapsed" desc="Template">
    /**
     * Converts an ODL format value to a {@link egr.generic.gdr GDR} value. The
     * ODL format value is interpreted according to the property type of the
     * specified property definition {@code pd}.
     *
     * @param pd the non-{@code null} property definition providing the
     * property type
     * @param value the ODL format value to convert
     * @return the GDR value of the ODL format value
     * @throws IllegalArgumentException if {@code value} does not have a Java
     * type mapping to the value represented by the property definition
     * @see #toOFMLValue
     */
    //</editor-fold>
    public static GDRValue fromOFMLValue(
            final PropDef pd,
            final Object value) throws IllegalArgumentException {
        // A null value maps to GDR null for every property type.
        if (value == null) {
            return GDRNull.INSTANCE;
        }

        try {
            switch (pd.getType()) {
                case Length:
                case Angle:
                case Number:
                    return GDRNumber.of((Number) value);
                case Boolean: {
                    // Boolean properties carry a number in OFML form, for example the Integer 1 or
                    // 0. toOFMLValue produces the same form.
                    return GDRBoolean.of((Number) value);
                }
                case String:
                    return GDRString.of(castToString(value));
                case Text:
                    return GDRString.of((String) value);
                case Symbolic: {
                    // Only FixedMultiV symbolic properties hold several values. Every other choice
                    // list type holds a single string or Symbol.
                    if (pd.getChoiceListType() != ChoiceListType.FixedMultiV) {
                        return GDRString.of(castToString(value));
                    }

                    final List<?> valueList;
                    switch (value) {
                        case String[] a:
                            valueList = Immutable.wrap(a);
                            break;
                        case Symbol[] a:
                            // Null array entries are kept here so that the check below reports
                            // them instead of failing inside the mapping.
                            valueList = Immutable.mapNullable(a, Symbol::toString);
                            break;
                        default:
                            valueList = Immutable.map((List<?>)value, OFMLFormat::castToString);
                            break;
                    }
                    // NULL elements are rejected for all three input forms, including nulls that
                    // castToString passes through from a List.
                    if (valueList.contains(null)) {
                        throw new IllegalArgumentException("multi-value element must not be NULL");
                    }
                    return new GDRArray(Immutable.map(valueList, elem -> GDRString.of((String) elem)));
                }
                case Custom:
                    return fromOFMLValue(value);
                default:
                    throw new AssertionError("unexpected property type: " + pd.getType());
            }
        } catch (final ClassCastException e) {
            throw new IllegalArgumentException(String.format(Locale.ROOT,
                    "value of type %s is incompatible with property of type %s", value.getClass().getName(), pd.getType()), e);
        }
    }

    /**
     * Converts an ODL format value to a GDR value by its Java type; arrays and
     * lists are converted element by element.
     */
    public static GDRValue fromOFMLValue(
            final Object value) {
        final Iterator<?> it;
        final int len;
        switch (value) {
            case null:
                return GDRNull.INSTANCE;
            case String v:
                return GDRString.of(v);
            case Symbol v:
                return GDRString.of(v.toString());
            case Number v:
                return GDRNumber.of(v);
            // String[] and Symbol[] arrays match here too, so their elements are converted one by
            // one. Nested arrays and lists become nested GDRArrays.
            case Object[] a:
                len = a.length;
                it = Util.gNewIterator(a);
                break;
            case List<?> a:
                len = a.size();
                it = a.iterator();
                break;
            default:
                throw new IllegalArgumentException(
                        String.format(Locale.ROOT, "cannot convert supposed OFML value of type %s to GDRValue", value.getClass()));
        }

        final GDRValue[] elements = new GDRValue[len];
        // len was taken before iterating, so the iterator is read exactly len times.
        for (int i = 0; i < len; ++i) {
            elements[i] = fromOFMLValue(it.next());
        }
        return new GDRArray(Immutable.wrap(elements));
    }

    //<editor-fold defaultstate="collapsed" desc="Template">
    /**
     * Converts a {@link egr.generic.gdr GDR} value to an ODL format value. The
     * ODL format value is created according to the property type and value
     * type of the specified property definition {@code pd}.
     *
     * @param pd the non-{@code null} property definition providing the value
     * type of the returned value (e.g. {@link Integer} or {@link Decimal64})
     * @param value the GDR value to convert
     * @return the ODL format value of the GDR value
     * @throws IllegalArgumentException if {@code value} does not have a Java
     * type mapping to the ODL format value represented by the property
     * definition
     * @see #fromOFMLValue
     */
    //</editor-fold>
    public static Object toOFMLValue(
            final PropDef pd,
            final GDRValue value) throws IllegalArgumentException {
        if (value == null) {
            throw new IllegalArgumentException("value: cannot be null");
        }
        // GDR null maps back to Java null, mirroring fromOFMLValue.
        if (value.isNull()) {
            return null;
        }

        final Class<?> valueType = pd.getValueType();
        switch (pd.getType()) {
            case Length:
            case Angle:
            case Number: {
                final GDRNumber num = value.asNumber();
                if (num != null) {
                    if (valueType == Integer.class) {
                        return num.intValue();
                    }
                    if (valueType == Decimal64.class) {
                        return num.decimal64Value();
                    }
                    // An unexpected value type for the property type is treated as an inconsistent
                    // property definition, not as bad input.
                    throw new AssertionError(valueType);
                }
                // A GDR value of the wrong kind falls out of the switch to the
                // IllegalArgumentException at the end.
                break;
            }
            case Boolean: {
                final GDRBoolean bool = value.asBoolean();
                if (bool != null) {
                    if (valueType == Integer.class) {
                        return bool.getValue() ? 1 : 0;
                    }
                    throw new AssertionError(valueType);
                }
                break;
            }
            case String:
            case Text: {
                final GDRString str = value.asString();
                if (str != null) {
                    if (valueType == String.class) {
                        return str.getString();
                    }
                    throw new AssertionError(valueType);
                }
                break;
            }
            case Symbolic: {
                if (pd.getChoiceListType() != ChoiceListType.FixedMultiV) {
                    final GDRString str = value.asString();
                    if (str != null) {
                        final String s = str.getString();
                        if (valueType == Symbol.class) {
                            return new Symbol(s);
                        }
                        if (valueType == String.class) {
                            return s;
                        }
                        throw new AssertionError(valueType);
                    }
                } else {
                    final GDRArray arr = value.asArray();
                    if (arr != null) {
                        if (valueType == String[].class) {
                            final String[] a = new String[arr.size()];
                            int i = 0;
                            for (final GDRValue elem : arr) {
                                final GDRString str = elem.asString();
                                if (str == null) {
                                    throw new IllegalArgumentException(String.format(Locale.ROOT,
                                            "value: element type %s not allowed", elem.getType()));
                                }
                                a[i++] = str.getString();
                            }
                            return a;
                        }
                        if (valueType == Symbol[].class) {
                            final Symbol[] a = new Symbol[arr.size()];
                            int i = 0;
                            for (final GDRValue elem : arr) {
                                final GDRString str = elem.asString();
                                if (str == null) {
                                    throw new IllegalArgumentException(String.format(Locale.ROOT,
                                            "value: element type %s not allowed", elem.getType()));
                                }
                                a[i++] = new Symbol(str.getString());
                            }
                            return a;
                        }
                        throw new AssertionError(valueType);
                    }
                }
                break;
            }
            case Custom:
                // Custom values are returned as the GDR value itself, without conversion.
                return value;
        }

        throw new IllegalArgumentException(String.format(Locale.ROOT,
                "value: value type %s incompatible with property type %s(%s)",
                value.getClass().getName(), pd.getType(), pd.getValueType().getName()));
    }

    protected OFMLFormat() {
    }

    protected static String parseString(
            final IOFMLParseContext pctx) throws ParseException {
        final String strVal = Strings.gParseCString(pctx, pctx.getEncoding());
        // Non-XML characters in quoted strings are dropped without an error. Symbols reject them
        // in parseSymbol instead.
        return Strings.gFilterOutNonXMLCharacters(strVal);
    }

    protected static Symbol parseSymbol(
            final IOFMLParseContext pctx) throws ParseException {
        char ch = skipSpace(pctx);
        // Symbols written with a leading '@' are not checked for non-XML characters. Only the
        // other symbol forms reject them.
        final boolean verify = (ch != '@');
        final String symVal = Strings.gParseSymbol(pctx, pctx.getEncoding());
        if (verify && Strings.gContainsNonXMLCharacter(symVal)) {
            final String msg = "symbol value ("
                    + Strings.gConvertToCString(symVal)
                    + ") contains invalid character";
            throw new ParseException(msg, pctx.getIndex());
        }
        return new Symbol(symVal);
    }

    /**
     * Accepts '[', '(' or either one preceded by '@', and returns the matching closing character.
     * The index is left after the opening bracket.
     */
    protected static char parseBeginOfSequence(
            final CharacterIterator it) throws ParseException {
        final char endChar;
        char ch = skipSpace(it);
        if (ch == '@') {
            ch = it.next();
        }
        if (ch == '[') {
            endChar = ']';
        } else if (ch == '(') {
            endChar = ')';
        } else {
            throw Util.gNewParseException(it, "'[', '@[' or '@(' expected");
        }
        it.next();
        return endChar;
    }

    protected static List<?> parseToEndOfSequence(
            final IOFMLParseContext pctx,
            final boolean atSeqBegin,
            final char endChar) throws ParseException {
        char ch = skipSpace(pctx);
        // An empty sequence yields an empty immutable list without parsing any element.
        if (ch == endChar) {
            pctx.next();
            return Immutable.emptyList();
        }

        // With atSeqBegin true, a ',' is required before the next element unless the sequence ends
        // right away.
        if (atSeqBegin) {
            if (ch != ',') {
                throw Util.gNewParseException(pctx, "',' or '%c' expected", endChar);
            }

            pctx.next();
        }

        Object[] elems = new Object[3];
        int len = 0;
        do {
            final Object value = parse(pctx, false);
            if (elems.length == len) {
                // The capacity grows as 3, 7, 15, 31 (double plus one), so it always exceeds len
                // after growing.
                elems = Arrays.copyOf(elems, (len << 1) | 1);
            }
            elems[len++] = value;
        } while (trySkipToNextSequenceElement(pctx));

        parseEndOfSequence(pctx, endChar);
        // Only the first len slots form the list; unused capacity is not exposed.
        return Immutable.wrap(elems, len);
    }

    /**
     * Consumes the ',' only when it is the next non-space character. Otherwise the index stays on
     * that character, so the caller can look for the closing bracket.
     */
    protected static boolean trySkipToNextSequenceElement(
            final CharacterIterator it) {
        if (skipSpace(it) != ',') {
            return false;
        }
        it.next();
        return true;
    }

    protected static void skipToNextSequenceElement(
            final CharacterIterator it) throws ParseException {
        if (skipSpace(it) != ',') {
            throw Util.gNewParseException(it, "',' expected");
        }
        it.next();
    }

    protected static boolean tryParseEndOfSequence(
            final CharacterIterator it,
            final char endChar) {
        if (skipSpace(it) != endChar) {
            return false;
        }
        it.next();
        return true;
    }

    protected static void parseEndOfSequence(
            final CharacterIterator it,
            final char endChar) throws ParseException {
        if (skipSpace(it) != endChar) {
            throw Util.gNewParseException(it, "'%c' expected", endChar);
        }
        it.next();
    }

    protected static boolean checkPending(
            final CharacterIterator it,
            char ch,
            final String pending) {
        if (ch != pending.charAt(0)) {
            return false;
        }
        final int idx = it.getIndex();
        boolean ret = true;
        final int len = pending.length();
        for (int i = 1; i < len; ++i) {
            if (it.next() != pending.charAt(i)) {
                ret = false;
                break;
            }
        }
        if (ret) {
            ch = it.next();
            // A match must not run into an identifier character. For example, "Symbols" or
            // "NULL_X" do not match and are parsed as names. A following '.' or ':' does not
            // prevent the match.
            if (CType.isAsciiAlNum(ch) || (ch == '_')) {
                ret = false;
            }
        }
        // The index is always restored, matched or not, so callers still stand on the first
        // character of the keyword.
        it.setIndex(idx);
        return ret;
    }

    /**
     * Only space characters may follow the value. The index ends at the end of the text.
     */
    protected static void checkEndOfString(
            final CharacterIterator it) throws ParseException {
        if (skipSpace(it) != CharacterIterator.DONE) {
            throw Util.gNewParseException(it, "value followed by non-space characters");
        }
    }

    protected static char skipSpace(
            final CharacterIterator it) {
        return skipSpace(it, it.current());
    }

    /**
     * Returns the first non-space character, leaving the index on it, or DONE at the end of the
     * text.
     */
    protected static char skipSpace(
            final CharacterIterator it,
            char ch) {
        while (CType.isAsciiSpace(ch)) {
            ch = it.next();
        }
        return ch;
    }

    private static boolean mayBeFloat(
            final CharacterIterator it, final char cch) {
        final int idx = it.getIndex();
        char ch = cch;
        if ((ch == '+') || (ch == '-')) {
            ch = it.next();
        }
        // check for digits. if digits are found, advance and read more digits
        while (CType.isAsciiDigit(ch)) {
            ch = it.next();
        }
        boolean mayBeFloat = false;
        // The dot needs no digits before it, so ".5" and "-.5" are treated as decimals.
        if (ch == '.') {
            // dot sign is only allowed in floats
            mayBeFloat = true;
        } else if (ch == 'e' || ch == 'E') {
            ch = it.next();
            if ((ch == '+') || (ch == '-')) {
                ch = it.next();
            }
            // An exponent counts only if a digit follows the 'e' and its optional sign. So "1e5"
            // and "1e+5" may be floats, but "1e" and "1e+" are not.
            mayBeFloat = CType.isAsciiDigit(ch);
        }
        it.setIndex(idx);
        return mayBeFloat;
    }

    private static String castToString(final Object obj) {
        if (obj instanceof Symbol) {
            return obj.toString();
        }
        // Anything other than a Symbol or String throws ClassCastException, which fromOFMLValue
        // turns into an IllegalArgumentException. null passes through as null.
        return (String) obj;
    }
}
