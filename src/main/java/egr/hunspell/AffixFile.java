/*
 * Parses an affix file of Hunspell options into settings, standard-flag aliases and affix classes,
 * which the rest of the checker reads back through the getters. The constructor makes two passes
 * over one stream. The first pass decodes bytes as ISO-8859-1 only to find a SET line naming the
 * charset. The stream is then reset, and the second pass decodes with that charset and sends each
 * option line to a parse method; table options read a count and then pull their rows through
 * nextTableLine. Flags are read when their line is parsed, using the current flag type and the
 * aliases registered so far, so FLAG and the standard-flag options must come before the lines
 * whose flags depend on them, and IGNORE only affects affix rules after it.
 */
package egr.hunspell;

import egr.epr.LanguageTag;
import egr.epr.unicode.CaseConverter;
import egr.generic.CType;
import egr.generic.CharIterator;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.StringCharIterator;
import egr.generic.Strings;
import egr.generic.io.ResetableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.InputMismatchException;
import java.util.List;
import java.util.Set;

/**
 * All parsing happens inside the constructor, since every parse method is private and reached only
 * from it; the remaining members read the settled state.
 */
final class AffixFile {

    /* Affix file member variables... */

    private final boolean m_pedantic;
    /**
     * Charset named by the first SET line, or ISO-8859-1 when there is none; used to decode the
     * second pass.
     */
    private final Charset m_encoding;
    /**
     * Pairs each standard flag constant with the file flag chosen for it; parseStdFlag fills it,
     * parseFlag0 consults it when resolving aliases, and flagToString maps constants back.
     */
    private final StdFlags m_stdFlags = new StdFlags();
    /**
     * Stays ASCII unless a FLAG line appears; every flag parsed after that line is read in the new
     * format, while flags read before it keep the old one.
     */
    private FlagType m_flagType = FlagType.ASCII;
    /**
     * Stays undetermined without LANG, which leaves the Character case functions in place.
     */
    private LanguageTag m_language = LanguageTag.UNDETERMINED;
    private StringView m_ignore = ImmutableStringView.EMPTY;
    private ReplacementTable m_replacementTable; // null means no replacements
    private boolean m_forbidWarn = false;
    /**
     * Defaults to three entries when the file has no BREAK line; a BREAK table replaces the list
     * entirely, and "BREAK 0" leaves it empty.
     */
    private ImmutableList<StringView> m_breakDefs =
            Immutable.asList(new StringView[]{
                    new ImmutableStringView("-"),
                    new ImmutableStringView("^-"),
                    new ImmutableStringView("-$")});
    private ImmutableList<FlagList> m_compoundRules = Immutable.emptyList();
    /**
     * Default 3 unless COMPOUNDMIN gives another count; parseNumber accepts any value from 0 up to
     * Integer.MAX_VALUE.
     */
    private int m_compoundMin = 3;
    private boolean m_compoundMoreSuffixes; // default = false
    /**
     * Integer.MAX_VALUE unless a COMPOUNDWORDMAX line sets a count.
     */
    private int m_compoundWordMax = Integer.MAX_VALUE;
    private boolean m_checkCompoundDup; // default = false
    private boolean m_checkCompoundRep; // default = false
    private boolean m_checkCompoundCase; // default = false
    private boolean m_checkCompoundTriple; // default = false
    private boolean m_simplifiedTriple; // default = false
    /**
     * Rows of the single CHECKCOMPOUNDPATTERN table in file order; empty without one.
     */
    private ImmutableList<CheckCompoundPattern> m_checkCompoundPattern = Immutable.emptyList();
    private CompoundSyllable m_compoundSyllable = CompoundSyllable.EMPTY;
    /**
     * Flags from the SYLLABLENUM line, read with parseFlags.
     */
    private FlagSet m_syllableNum = FlagSet.EMPTY;
    /**
     * Set by parseCheckCompoundPattern as soon as any row carries a third, replacement token.
     */
    private boolean m_simplifiedCompoundForm; // default = false
    /**
     * Class flags taken by PFX and SFX headers together, so one flag cannot name two classes,
     * whether prefix or suffix.
     */
    private final MutableFlagSet m_affixClasses = new MutableFlagSet();
    /**
     * Non-standard flags that affix rules attach after '/', collected by
     * updateContinuationClasses.
     */
    private final MutableFlagSet m_contClasses = new MutableFlagSet();
    private boolean m_fullStrip; // default = false
    /**
     * Null without ICONV or with "ICONV 0"; the output table below follows the same rule for
     * OCONV.
     */
    private ConversionTable m_iconvTable;
    private ConversionTable m_oconvTable;
    private StringView m_wordChars; // null means no additional word characters
    private boolean m_checkSharps; // default = false

    /**
     * Default case mapping; the constructor replaces both with language-specific converters once a
     * LANG line is known.
     */
    private CharUnaryOperator m_toUpperFunc = Character::toUpperCase;
    private CharUnaryOperator m_toLowerFunc = Character::toLowerCase;

    AffixFile(
            InputStream stream,
            AffixManager affixManager,
            boolean pedantic
    ) throws IOException, ParseException {
        m_pedantic = pedantic;

        // Both passes need reset(), so a stream without mark support is wrapped in
        // ResetableInputStream.
        if (!stream.markSupported())
            stream = new ResetableInputStream(stream);
        // The BOM is skipped before marking, so the reset below returns to the first byte after it
        // and neither pass sees it.
        skipBOM(stream);
        // The read limit is the largest int because the encoding scan may read to end of file
        // before the reset.
        stream.mark(Integer.MAX_VALUE);

        m_encoding = getDictionaryEncoding(stream);
        stream.reset();
        // A zero read limit replaces the large one, so the stream need keep no further bytes for a
        // reset during the main pass.
        stream.mark(0);

        readAffixFile(stream, affixManager);

        // Case converters are chosen only after the whole file is read, since LANG can appear on
        // any line.
        if (!m_language.isUndetermined()) {
            m_toUpperFunc = CaseConverter.getToUpperInstance(m_language)::convert;
            m_toLowerFunc = CaseConverter.getToLowerInstance(m_language)::convert;
        }
    }

    Charset getEncoding() {
        return m_encoding;
    }

    StdFlags getStandardFlags() {
        return m_stdFlags;
    }

    FlagType getFlagType() {
        return m_flagType;
    }

    LanguageTag getLanguage() {
        return m_language;
    }

    StringView getIgnoredChars() {
        return m_ignore;
    }

    /**
     * Null when the file has no REP line or declares "REP 0".
     */
    ReplacementTable getReplacementTable() {
        return m_replacementTable;
    }

    List<StringView> getBreakDefinitions() {
        return m_breakDefs;
    }

    List<FlagList> getCompoundRules() {
        return m_compoundRules;
    }

    int getCompoundMin() {
        return m_compoundMin;
    }

    boolean getCompoundMoreSuffixes() {
        return m_compoundMoreSuffixes;
    }

    int getCompoundWordMax() {
        return m_compoundWordMax;
    }

    boolean getCheckCompoundDup() {
        return m_checkCompoundDup;
    }

    boolean getCheckCompoundRep() {
        return m_checkCompoundRep;
    }

    boolean getCheckCompoundCase() {
        return m_checkCompoundCase;
    }

    boolean getCheckCompoundTriple() {
        return m_checkCompoundTriple;
    }

    boolean getSimplifiedTriple() {
        return m_simplifiedTriple;
    }

    List<CheckCompoundPattern> getCheckCompoundPatternTable() {
        return m_checkCompoundPattern;
    }

    CompoundSyllable getCompoundSyllable() {
        return m_compoundSyllable;
    }

    FlagSet getCompoundSyllableNum() {
        return m_syllableNum;
    }

    boolean getSimplifiedCompoundForm() {
        return m_simplifiedCompoundForm;
    }

    /**
     * True once any affix rule has carried a flag that is not a standard flag.
     */
    boolean haveContinuationClasses() {
        return !m_contClasses.isEmpty();
    }

    FlagSet getContinuationClasses() {
        return m_contClasses;
    }

    boolean getFullStrip() {
        return m_fullStrip;
    }

    ConversionTable getInputConversionTable() {
        return m_iconvTable;
    }

    boolean getForbidWarn() {
        return m_forbidWarn;
    }

    ConversionTable getOutputConversionTable() {
        return m_oconvTable;
    }

    /**
     * Null unless WORDCHARS appears.
     */
    StringView getWordChars() {
        return m_wordChars;
    }

    boolean getCheckSharps() {
        return m_checkSharps;
    }

    /**
     * Turns a flag back into file notation for messages. 0 gives "<no flag>"; a standard flag
     * constant is first replaced by its registered file flag, or gives "<no alias>" when none was
     * registered; then the value is printed per flag type. For example, with "long" flags 0x4142
     * prints as "AB", and with "num" flags 123 prints as "123".
     */
    String flagToString(int flag) {
        if (flag == 0) return "<no flag>";
        if (StdFlags.isStdFlag(flag)
                && (flag = m_stdFlags.getAlias(flag)) == 0) return "<no alias>";
        switch (m_flagType) {
            case ASCII:
            case UTF_8:
                // ASCII and UTF-8 flags hold one char code each, so the value is the char itself.
                return new String(new char[]{(char) flag});
            case DOUBLE_ASCII:
                return new String(new char[]{(char) (flag >>> 8), (char) (flag & 0xFF)});
            case DECIMAL:
                return Integer.toString(flag);
            default:
                throw new AssertionError(m_flagType);
        }
    }

    CharUnaryOperator getToUpperFunc() {
        return m_toUpperFunc;
    }

    CharUnaryOperator getToLowerFunc() {
        return m_toLowerFunc;
    }

    /**
     * Consumes a leading UTF-8 byte order mark (EF BB BF). The reads stop at the first byte that
     * differs, and reset() then puts back whatever was read, so a file starting with only EF BB
     * keeps both bytes.
     */
    private void skipBOM(InputStream stream) throws IOException {
        stream.mark(3);
        if (stream.read() != 0xEF
                || stream.read() != 0xBB
                || stream.read() != 0xBF) {
            stream.reset();
        }
    }

    /**
     * ISO-8859-1 maps every byte to one char, so option names are readable here whatever the real
     * encoding, and no byte sequence can fail to decode. Each line still goes through parseOption,
     * so a malformed option name before SET, or leading whitespace in pedantic mode, already
     * throws in this pass. The first SET wins, and a second one is later rejected as a duplicate
     * in the main pass.
     */
    private Charset getDictionaryEncoding(InputStream stream) throws IOException, ParseException {
        LineNumberReader reader = new LineNumberReader(
                new InputStreamReader(stream, StandardCharsets.ISO_8859_1));
        for (String line; (line = reader.readLine()) != null; ) {
            StringCharIterator it = new StringCharIterator(line);
            String option = parseOption(reader, it);
            if (option != null && option.equals("SET")) {
                String name = parseToken(it);
                if (name == null)
                    throw Util.newParseException(reader, "encoding expected after 'SET'");
                // Anything but whitespace after the charset name, even a comment, is rejected
                // here.
                if (Strings.gSkipIf(it, Util::isSpace) != CharIterator.DONE)
                    throw Util.newParseException(reader, "SET: EOL expected after encoding");
                try {
                    // Charset.forName throws IllegalCharsetNameException or
                    // UnsupportedCharsetException, both IllegalArgumentException subclasses, so
                    // one catch covers malformed and unknown names.
                    return Charset.forName(name);
                } catch (IllegalArgumentException e) {
                    throw Util.newParseException(reader, "SET: invalid or unsupported charset name");
                }
            }
        }
        return StandardCharsets.ISO_8859_1;
    }

    /**
     * Main pass. Each non-blank, non-comment line is split into an option name and its arguments.
     * Cases that end with break fall through to a shared check that only whitespace or a comment
     * follows their arguments; cases that end with continue either ignore the rest of the line or
     * read table rows themselves.
     */
    private void readAffixFile(InputStream stream, AffixManager manager) throws IOException, ParseException {
        CharsetDecoder dec = m_encoding.newDecoder();
        // Outside pedantic mode, bad byte sequences become replacement characters instead of
        // failing the read.
        if (!m_pedantic)
            dec.onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream, dec));

        // Names of options seen so far, used to reject repeats.
        Set<String> filter = new HashSet<>();

        for (String line; (line = reader.readLine()) != null; ) {
            StringCharIterator it = new StringCharIterator(line);

            String option = parseOption(reader, it);
            if (option == null) continue;

            /*
             * PFX and SFX: affix rules can appear multiple times.
             * All other options may appear not more than once.
             */
            switch (option) {
                case "PFX":
                case "SFX":
                    break;
                default:
                    // Table rows never reach this check because nextTableLine consumes them inside
                    // the table's parse method, so only a repeated header such as a second "REP 3"
                    // line is reported.
                    if (!filter.add(option))
                        throw Util.newParseException(reader, "duplicate option %s", option);
                    break;
            }

            switch (option) {
                /*
                 * Options read elsewhere or ignored; the rest of their line is not checked.
                 */
                case "SET":
                case "KEY":
                case "TRY":
                case "MAXCPDSUGS":
                case "MAXNGRAMSUGS":
                case "ONLYMAXDIFF":
                case "NOSPLITSUGS":
                case "HOME":
                case "NAME":
                case "VERSION":
                    continue;

                /*
                 * Key options
                 */
                case "FLAG":
                    // Only flags parsed after this line use the new type.
                    m_flagType = parse_FLAG(reader, it);
                    break;
                case "LANG":
                    m_language = parse_LANG(reader, it);
                    break;
                case "IGNORE":
                    // Affix rules strip these characters, so IGNORE must precede the PFX and SFX
                    // lines it should affect.
                    m_ignore = parse_IGNORE(reader, it);
                    break;
                case "NOSUGGEST":
                    // Registers the following file flag as the alias of a standard flag; every
                    // option of this kind takes the same path.
                    parseStdFlag(reader, it, StdFlags.NO_SUGGEST);
                    break;
                case "REP":
                    m_replacementTable = parse_REP(reader, it, option);
                    continue;
                case "MAP":
                    // MAP rows are consumed so they are not mistaken for options, and their
                    // contents are discarded.
                    skipTable(reader, it, option);
                    continue;
                case "WARN":
                    parseStdFlag(reader, it, StdFlags.WARN_FLAG);
                    break;
                case "FORBIDWARN":
                    m_forbidWarn = true;
                    break;
                case "BREAK":
                    // parse_BREAK has already checked the header line and each row, so the shared
                    // end check is skipped.
                    m_breakDefs = parse_BREAK(reader, it);
                    continue;
                case "COMPOUNDRULE":
                    m_compoundRules = parse_COMPOUNDRULE(reader, it);
                    continue;
                case "COMPOUNDMIN":
                    m_compoundMin = parseNumber(reader, it);
                    break;
                case "COMPOUNDFLAG":
                    parseStdFlag(reader, it, StdFlags.COMPOUND_FLAG);
                    break;
                case "COMPOUNDBEGIN":
                    parseStdFlag(reader, it, StdFlags.COMPOUND_BEGIN);
                    break;
                case "COMPOUNDEND":
                    parseStdFlag(reader, it, StdFlags.COMPOUND_END);
                    break;
                case "COMPOUNDMIDDLE":
                    parseStdFlag(reader, it, StdFlags.COMPOUND_MIDDLE);
                    break;
                case "ONLYINCOMPOUND":
                    parseStdFlag(reader, it, StdFlags.ONLY_IN_COMPOUND);
                    break;
                case "COMPOUNDPERMITFLAG":
                    parseStdFlag(reader, it, StdFlags.COMPOUND_PERMIT);
                    break;
                case "COMPOUNDFORBIDFLAG":
                    parseStdFlag(reader, it, StdFlags.COMPOUND_FORBID);
                    break;
                case "COMPOUNDMORESUFFIXES":
                    m_compoundMoreSuffixes = true;
                    break;
                case "COMPOUNDROOT":
                    parseStdFlag(reader, it, StdFlags.COMPOUND_ROOT);
                    break;
                case "COMPOUNDWORDMAX":
                    m_compoundWordMax = parseNumber(reader, it);
                    break;
                case "CHECKCOMPOUNDDUP":
                    m_checkCompoundDup = true;
                    break;
                case "CHECKCOMPOUNDREP":
                    m_checkCompoundRep = true;
                    break;
                case "CHECKCOMPOUNDCASE":
                    m_checkCompoundCase = true;
                    break;
                case "CHECKCOMPOUNDTRIPLE":
                    m_checkCompoundTriple = true;
                    break;
                case "SIMPLIFIEDTRIPLE":
                    m_simplifiedTriple = true;
                    break;
                case "CHECKCOMPOUNDPATTERN":
                    m_checkCompoundPattern = parse_CHECKCOMPOUNDPATTERN(reader, it);
                    continue;
                case "FORCEUCASE":
                    parseStdFlag(reader, it, StdFlags.FORCE_UCASE);
                    break;
                case "COMPOUNDSYLLABLE":
                    m_compoundSyllable = parse_COMPOUNDSYLLABLE(reader, it);
                    break;
                case "SYLLABLENUM":
                    m_syllableNum = parse_SYLLABLENUM(reader, it);
                    break;
                case "PFX":
                case "SFX":
                    // One call reads the header and all its rule rows; several PFX and SFX blocks
                    // may follow, each with a different class flag.
                    parse_PSFX(manager, reader, it, option);
                    continue;
                case "CIRCUMFIX":
                    parseStdFlag(reader, it, StdFlags.CIRCUMFIX);
                    break;
                case "FORBIDDENWORD":
                    parseStdFlag(reader, it, StdFlags.FORBIDDEN_WORD);
                    break;
                case "FULLSTRIP":
                    m_fullStrip = true;
                    break;
                case "KEEPCASE":
                    parseStdFlag(reader, it, StdFlags.KEEP_CASE);
                    break;
                case "ICONV":
                    // A count of 0 yields null, the same as having no ICONV line.
                    m_iconvTable = parse_IOCONV(reader, it, option);
                    break;
                case "OCONV":
                    m_oconvTable = parse_IOCONV(reader, it, option);
                    break;
                case "NEEDAFFIX":
                    parseStdFlag(reader, it, StdFlags.NEED_AFFIX);
                    break;
                case "WORDCHARS":
                    m_wordChars = parse_WORDCHARS(reader, it);
                    break;
                case "CHECKSHARPS":
                    m_checkSharps = true;
                    break;
                default:
                    // Names are compared case-sensitively, and any name not listed fails the
                    // parse.
                    throw Util.newParseException(reader, "unknown or unsupported option");
            }

            // Rejects leftover arguments, such as a second token after "LANG de_DE".
            checkEndOfOptionLine(reader, it);
        }
    }

    /**
     * There is no keyword for single-char flags, which are only the default, so any token other
     * than the three listed, such as "ASCII", is an error.
     */
    private FlagType parse_FLAG(LineNumberReader reader, CharIterator it) throws ParseException {
        String type = parseToken(it);
        if (type == null)
            throw Util.newParseException(reader, "flag type expected after 'FLAG'");

        switch (type) {
            case "num":
                return FlagType.DECIMAL;
            case "UTF-8":
                return FlagType.UTF_8;
            case "long":
                return FlagType.DOUBLE_ASCII;
            default:
                throw Util.newParseException(reader, "unknown flag type");
        }
    }

    private LanguageTag parse_LANG(LineNumberReader reader, CharIterator it) throws ParseException {
        String code = parseToken(it);
        if (code == null)
            throw Util.newParseException(reader, "language code expected after 'LANG'");

        // Turning underscores into hyphens makes "de_DE" read as "de-DE" before the tag is parsed;
        // the parsed tag is then reduced with getWithoutScript.
        code = code.replace('_', '-');
        try {
            return LanguageTag.getInstance(code).getWithoutScript();
        } catch (IllegalArgumentException e) {
            throw Util.newParseException(reader, "invalid language code");
        }
    }

    /**
     * Only the first token is used. A surrogate half anywhere fails the parse, so every ignored
     * character is one char, and characters outside the BMP cannot be listed.
     */
    private StringView parse_IGNORE(LineNumberReader reader, CharIterator it) throws ParseException {
        String chars = parseToken(it);
        if (chars == null)
            throw Util.newParseException(reader, "characters to be ignored expected after 'IGNORE'");

        int i = 0;
        for (int n = chars.length(); i < n; ++i) {
            if (Character.isSurrogate(chars.charAt(i)))
                throw Util.newParseException(reader, "character out of BMP range");
        }

        return new ImmutableStringView(chars);
    }

    /**
     * Reads "REP n" and then n rows, each starting with the option name again and followed by two
     * patterns, as in "REP ph f". A count of 0 returns null after checking the header, so "REP 0"
     * acts like no REP line. A false result from ReplacementTable.add is reported as an invalid
     * pattern, and the table is frozen before it is returned.
     */
    private ReplacementTable parse_REP(LineNumberReader reader, CharIterator it, String option) throws IOException, ParseException {
        int count = parseNumber(reader, it);
        // The header is checked here because readAffixFile skips its own end check for REP.
        checkEndOfOptionLine(reader, it);
        if (count == 0) return null;

        ReplacementTable table = new ReplacementTable(count);
        for (; count > 0; --count) {
            it = nextTableLine(reader, option);

            String pattern1 = parseToken(it);
            String pattern2 = parseToken(it);
            if (pattern1 == null || pattern2 == null)
                throw Util.newParseException(reader, "first or second pattern missing after %s", option);

            if (!table.add(pattern1, pattern2))
                throw Util.newParseException(reader, "invalid pattern after %s", option);
            checkEndOfOptionLine(reader, it);
        }

        table.freeze();
        return table;
    }

    @SuppressWarnings("ConstantConditions")
    private ImmutableList<StringView> parse_BREAK(LineNumberReader reader, CharIterator it) throws IOException, ParseException {
        int count = parseNumber(reader, it);
        checkEndOfOptionLine(reader, it);

        // Sized to the declared count. Row k, counting from 0, lands at tmp.length - count, so
        // with 3 rows count runs 3, 2, 1 and fills indexes 0, 1, 2.
        StringView[] tmp = new StringView[count];

        for (; count > 0; --count) {
            it = nextTableLine(reader, "BREAK");

            String chars = parseToken(it);
            if (chars == null)
                throw Util.newParseException(reader, "character (sequence) missing after BREAK");
            checkEndOfOptionLine(reader, it);

            tmp[tmp.length - count] = new ImmutableStringView(chars);
        }

        return Immutable.wrap(tmp);
    }

    @SuppressWarnings("ConstantConditions")
    private ImmutableList<FlagList> parse_COMPOUNDRULE(LineNumberReader reader, CharIterator it) throws IOException, ParseException {
        int count = parseNumber(reader, it);
        checkEndOfOptionLine(reader, it);

        FlagList[] tmp = new FlagList[count];

        for (; count > 0; --count) {
            it = nextTableLine(reader, "COMPOUNDRULE");

            String token = parseToken(it);
            if (token == null)
                throw Util.newParseException(reader, "compound pattern missing after COMPOUNDRULE");
            checkEndOfOptionLine(reader, it);

            // Each row holds exactly one token, converted by parseCompoundPattern.
            tmp[tmp.length - count] = parseCompoundPattern(reader, token);
        }

        return Immutable.wrap(tmp);
    }

    /**
     * '*' and '?' become -18 and -17. '(' ... ')' groups flags. Outside parentheses each flag is
     * read in the FLAG format, so with "num" the rule "12*" gives flag 12 followed by '*'.
     */
    private FlagList parseCompoundPattern(LineNumberReader reader, String pattern) throws ParseException {
        FlagList list = new FlagList();

        CharIterator it = new StringCharIterator(pattern);

        char ch = it.current();
        // Every case leaves ch equal to the iterator's current char, so the loop stops once the
        // pattern is used up. With single-char flags, "A*B?" gives A, the multi-match marker, B,
        // then the single-match marker.
        while (ch != CharIterator.DONE) {
            switch (it.current()) {
                case '*':
                    list.add(StdFlags.OPT_MULTI_MATCH);
                    ch = it.next();
                    break;
                case '?':
                    list.add(StdFlags.OPT_SINGLE_MATCH);
                    ch = it.next();
                    break;
                case '(':
                    ch = it.next();
                    // Flags are read one after another until ')', and reaching the end first is an
                    // error. With "num" flags they may be separated by commas, so "(12,34)" yields
                    // 12 and 34, while "(1234)" yields the single flag 1234.
                    while (ch != ')') {
                        if (ch == CharIterator.DONE)
                            throw Util.newParseException(reader, "')' missing in compound pattern");

                        // aliasCheck is true, so the flag is passed through alias resolution
                        // before it is stored.
                        list.add(parseFlag0(reader, it, true));
                        ch = it.current();
                        if (m_flagType == FlagType.DECIMAL && ch == ',') {
                            // A comma must be followed directly by a digit, so "(12,)" fails here
                            // rather than at ')'.
                            if (!CType.isAsciiDigit(ch = it.next()))
                                throw Util.newParseException(reader, "',' expected to be followed by digit");
                        }
                    }
                    // Steps past ')'.
                    ch = it.next();
                    break;
                default:
                    list.add(parseFlag0(reader, it, true));
                    ch = it.current();
                    break;
            }
        }

        return list;
    }

    @SuppressWarnings("ConstantConditions")
    private ImmutableList<CheckCompoundPattern> parse_CHECKCOMPOUNDPATTERN(LineNumberReader reader, CharIterator it) throws IOException, ParseException {
        int count = parseNumber(reader, it);
        checkEndOfOptionLine(reader, it);

        CheckCompoundPattern[] tmp = new CheckCompoundPattern[count];

        for (; count > 0; --count) {
            it = nextTableLine(reader, "CHECKCOMPOUNDPATTERN");
            tmp[tmp.length - count] = parseCheckCompoundPattern(reader, it);
        }

        return Immutable.wrap(tmp);
    }

    /**
     * A row has two fields of end characters, each with an optional "/flag", then an optional
     * replacement. In "CHECKCOMPOUNDPATTERN o/X b z" the first field gives "o" with flag X, the
     * second gives "b" with flag 0, and the replacement is "z". A field that begins with '/' gives
     * empty characters, and a missing flag stays 0, which flagToString shows as "<no flag>".
     */
    private CheckCompoundPattern parseCheckCompoundPattern(LineNumberReader reader, CharIterator it) throws ParseException {
        String[] endChars = new String[2];
        int[] flags = new int[2];
        char sep;
        for (int i = 0; i < 2; ++i) {
            if (Strings.gSkipIf(it, Util::isSpace) == CharIterator.DONE)
                throw Util.newParseException(reader, "endchars/flag missing");

            int start = it.getIndex();
            // Stops at whitespace, '/', or end of line, and headString takes the chars between.
            sep = Strings.gSkipIfNot(it, ch -> Util.isSpace(ch) || ch == '/');
            endChars[i] = it.headString(start);

            if (sep == '/') { // optional flag
                it.next();
                // The flag must be followed by whitespace or end of line, so with single-char
                // flags "o/XY" fails as an invalid end flag.
                flags[i] = parseFlag0(reader, it, true);
                sep = it.current();
                if (!Util.isSpace(sep) && sep != '\uffff')
                    throw Util.newParseException(reader, "invalid %s flag", (i == 0 ? "end" : "begin"));
            }
        }

        // The third token is optional. When present, the rest of the line must be empty and the
        // affix file is marked as using simplified compound forms; when absent only whitespace
        // remained, so no end check is needed.
        String simpForm = parseToken(it);
        if (simpForm == null)
            simpForm = "";
        else {
            checkEndOfOptionLine(reader, it);
            m_simplifiedCompoundForm = true;
        }

        return new CheckCompoundPattern(endChars[0], flags[0], endChars[1], flags[1], simpForm);
    }

    /**
     * Reads "COMPOUNDSYLLABLE max vowels". For example, "COMPOUNDSYLLABLE 6 uoiea" gives max 6 and
     * the vowels sorted by char value as "aeiou". Trailing text is checked by readAffixFile after
     * this returns.
     */
    private CompoundSyllable parse_COMPOUNDSYLLABLE(LineNumberReader reader, CharIterator it) throws ParseException {
        int max = parseNumber(reader, it);
        String vowels = parseToken(it);
        if (vowels == null)
            throw Util.newParseException(reader, "vowels expected");

        char[] chars = vowels.toCharArray();
        Arrays.sort(chars);

        return new CompoundSyllable(max, new ImmutableStringView(chars));
    }

    private FlagSet parse_SYLLABLENUM(LineNumberReader reader, CharIterator it) throws ParseException {
        return parseFlags(reader, it);
    }

    @SuppressWarnings("ConstantConditions")
    private void parse_PSFX(AffixManager manager, LineNumberReader reader, CharIterator it, String option) throws IOException, ParseException {
        AffixType affixType = AffixType.decode(option);

        int flag = parseAffixClassFlag(reader, it, true);

        char crossProduct = Strings.gSkipIf(it, Util::isSpace);
        boolean combine;
        // The assignment inside the condition records 'Y' as true and 'N' as false. Any other char
        // fails here, and "YES" fails at the number that should follow its 'Y'.
        if ((combine = (crossProduct == 'Y')) || crossProduct == 'N')
            it.next();
        else
            throw Util.newParseException(reader, "'Y' or 'N' expected as cross_product flag");

        int ruleCount = parseNumber(reader, it);

        checkEndOfOptionLine(reader, it);

        // Checked only after the header is fully read, against classes from both PFX and SFX.
        if (!m_affixClasses.add(flag))
            throw Util.newParseException(reader, "duplicate affix class");

        AffixClass<?> affixClass = affixType.newAffixClass(this, flag, combine, ruleCount);

        while (ruleCount > 0) {
            it = nextTableLine(reader, option);

            parseAffixRule(reader, it, option, flag, affixClass);

            --ruleCount;
        }

        affixClass.freeze(manager);
    }

    /**
     * Row form "SFX A y ies/B [^aeiou]y": class flag, strip, affix with optional "/flags",
     * condition. The row's flag is read without alias resolution and must equal the header's class
     * flag. "0" stands for an empty strip or affix.
     */
    private void parseAffixRule(LineNumberReader reader, CharIterator it, String option, int excFlag, AffixClass<?> clazz) throws ParseException {
        if (parseAffixClassFlag(reader, it, false) != excFlag)
            throw Util.newParseException(reader, "flag mismatch after %s", option);

        // parse stripping
        String strip = parseToken(it);
        if (strip == null)
            throw Util.newParseException(reader, "stripping missing in %s line", option);
        if (strip.equals("0"))
            strip = "";

        String affix = parseToken(it);
        if (affix == null)
            throw Util.newParseException(reader, "affix missing in %s line", option);
        FlagSet flags;
        // Splits at the first '/', so "ies/B" gives affix "ies" and flag set {B}; without a '/'
        // the flag set is empty.
        int idx = affix.indexOf('/');
        if (idx < 0)
            flags = FlagSet.EMPTY;
        else {
            String flagsStr = affix.substring(idx + 1);

            affix = affix.substring(0, idx);

            flags = parseFlags(
                    reader,
                    new StringCharIterator(flagsStr));
            // Only the affix's own flags feed the continuation classes, and standard flags are
            // filtered out there.
            updateContinuationClasses(flags);
        }

        // remove ignore characters
        affix = Util.removeChars(affix, m_ignore);

        // The "0" test runs after ignored characters are removed, and only the affix is filtered
        // this way, not the strip or the condition text.
        if (affix.equals("0"))
            affix = "";

        String condString = parseToken(it);
        if (condString == null)
            throw Util.newParseException(reader, "condition missing in %s line", option);
        Condition condition = Condition.parse(reader, condString);

        try {
            // addRule signals a strip/condition conflict with InputMismatchException, which
            // becomes a ParseException for this line.
            clazz.addRule(strip, affix, flags, condition);
        } catch (InputMismatchException e) {
            throw Util.newParseException(reader, "incompatible stripping character(s) and condition");
        }
    }

    @SuppressWarnings("ConstantConditions")
    private ConversionTable parse_IOCONV(LineNumberReader reader, CharIterator it, String option) throws IOException, ParseException {
        int count = parseNumber(reader, it);
        checkEndOfOptionLine(reader, it);
        if (count == 0) return null;

        ConversionTable table = new ConversionTable();
        for (; count > 0; --count) {
            it = nextTableLine(reader, option);

            String pattern1 = parseToken(it);
            String pattern2 = parseToken(it);
            if (pattern1 == null || pattern2 == null)
                throw Util.newParseException(reader, "first or second pattern missing after %s", option);

            if (!table.add(pattern1, pattern2))
                throw Util.newParseException(reader, "invalid pattern after %s", option);
            checkEndOfOptionLine(reader, it);
        }

        table.freeze();
        return table;
    }

    private StringView parse_WORDCHARS(LineNumberReader reader, CharIterator it) throws ParseException {
        String chars = parseToken(it);
        if (chars == null)
            throw Util.newParseException(reader, "characters missing after WORDCHARS");

        return new ImmutableStringView(chars);
    }

    /**
     * Consumes count rows, each of which must start with the option name; the header's trailing
     * text and the rows' contents are not examined.
     */
    private void skipTable(LineNumberReader reader, CharIterator it, String option) throws IOException, ParseException {
        int count = parseNumber(reader, it);

        while (count > 0) {
            nextTableLine(reader, option);
            --count;
        }
    }

    /**
     * Finds the next row of a table. Blank and comment lines are passed over, and the first line
     * with an option name must carry the table's name, in which case the iterator comes back just
     * after that name. A line with any other option, or end of file, means fewer rows than
     * declared and fails, as when "REP 2" is followed by one REP row and then "MAP 1".
     */
    private CharIterator nextTableLine(LineNumberReader reader, String option) throws IOException, ParseException {
        for (String line; (line = reader.readLine()) != null; ) {
            CharIterator it = new StringCharIterator(line);
            String line_option = parseOption(reader, it);
            if (line_option == null)
                continue;

            if (line_option.equals(option))
                return it;

            break;
        }

        throw Util.newParseException(reader, "incomplete %s table", option);
    }

    /**
     * Reads the option name at the start of a line and leaves the iterator on the char after it,
     * or returns null for a blank line or one whose first non-space text is '#' or "//". For "SFX
     * A Y 1" it returns "SFX" with the iterator on the following space; "SFX:" fails because the
     * name must end at whitespace or end of line.
     */
    private String parseOption(LineNumberReader reader, CharIterator it) throws ParseException {
        int start = it.getIndex();

        char ch = Strings.gSkipIf(it, Util::isSpace);

        if (isEndOfLineOrComment(ch, it))
            return null;

        if (m_pedantic && it.getIndex() != start)
            throw Util.newParseException(reader, "invalid whitespace at start of line");

        if (!Util.isOptionChar(ch))
            throw Util.newParseException(reader, "start of option name expected");

        start = it.getIndex();
        // The first char was already checked, so the scan resumes after it.
        ch = it.next();

        ch = Strings.gSkipIf(it, Util::isOptionChar);

        // requires whitespace or EOL after option
        if (!Util.isSpace(ch) && ch != '\uffff')
            throw Util.newParseException(reader, "unexpected character in option name");

        return it.headString(start);
    }

    /**
     * Handles lines such as "NEEDAFFIX X". The flag is read raw, without alias resolution, because
     * it is the file's own name for the standard flag, and registerAlias pairs it with the
     * constant. A refusal from registerAlias is reported as the standard flag being already
     * defined.
     */
    private void parseStdFlag(LineNumberReader reader, CharIterator it, int alias) throws ParseException {
        if (Strings.gSkipIf(it, Util::isSpace) == '\uffff')
            throw Util.newParseException(reader, "flag expected");

        int flag = parseFlag0(reader, it, false);

        char ch;
        if (!((ch = it.current()) == '\uffff' || Util.isSpace(ch)))
            throw Util.newParseException(reader, "unexpected character after flag");

        if (!m_stdFlags.registerAlias(flag, alias))
            throw Util.newParseException(reader, "standard flag %s already defined", StdFlags.toString(alias));
    }

    /**
     * Reads one affix class flag, which must end at whitespace or end of line. PFX and SFX headers
     * pass aliasCheck true, so a resolved standard flag is rejected; rule rows pass false and get
     * the raw flag for comparison.
     */
    private int parseAffixClassFlag(LineNumberReader reader, CharIterator it, boolean aliasCheck) throws ParseException {
        if (Strings.gSkipIf(it, Util::isSpace) == '\uffff')
            throw Util.newParseException(reader, "flag expected");

        int flag = parseFlag0(reader, it, aliasCheck);
        if (aliasCheck && StdFlags.isStdFlag(flag))
            throw Util.newParseException(reader, "%s flag reused as affix class", StdFlags.toString(flag));

        char ch;
        if (!((ch = it.current()) == '\uffff' || Util.isSpace(ch)))
            throw Util.newParseException(reader, "unexpected character after flag");

        return flag;
    }

    /**
     * With "num" flags the text is a comma list: "12,34" gives {12, 34}, and anything other than a
     * comma, whitespace or end after a number fails. For the other types, flags simply follow each
     * other until whitespace or end: "ABC" gives {A, B, C} with single-char flags, and "AaBb"
     * gives two flags with "long" flags. Every flag is alias-resolved.
     */
    private FlagSet parseFlags(LineNumberReader reader, CharIterator it) throws ParseException {
        MutableFlagSet flags = new MutableFlagSet();

        char ch;
        if (m_flagType == FlagType.DECIMAL) {
            for (; ; ) {
                flags.add(parseFlag0(reader, it, true));

                if ((ch = it.current()) != ',') break;
                it.next();
            }
            if (!Util.isSpace(ch) && ch != '\uffff')
                throw Util.newParseException(reader, "',' or end of decimal flags expected");
        } else {
            do {
                flags.add(parseFlag0(reader, it, true));
                ch = it.current();
            } while (!(Util.isSpace(ch) || ch == '\uffff'));
        }

        return flags;
    }

    @SuppressWarnings("fallthrough")
    private int parseFlag0(LineNumberReader reader, CharIterator it, boolean aliasCheck) throws ParseException {
        char ch = it.current(), num;

        final int BYTE_MAX = 0xFF;
        final int FLAG_MAX = 0xFFE5;

        int flag = 0;
        switch (m_flagType) {
            case ASCII:
                if (ch <= ' ' || ch > BYTE_MAX)
                    throw Util.newParseException(reader, "flag out of range");
                flag = ch;
                it.next();
                break;

            case UTF_8:
                if (!Character.isDefined(ch))
                    throw Util.newParseException(reader, "undefined or invalid flag character");
                if (Character.isISOControl(ch) || ch > FLAG_MAX)
                    throw Util.newParseException(reader, "flag out of range");
                flag = ch;
                it.next();
                break;

            case DOUBLE_ASCII:
                ch = it.current();
                num = it.next();
                if (num == '\uffff')
                    throw Util.newParseException(reader, "second flag character missing");
                if (ch <= ' ' || ch > BYTE_MAX ||
                        num <= ' ' || num > BYTE_MAX)
                    throw Util.newParseException(reader, "flag out of range");
                // "Ab" gives 0x41 << 8 | 0x62 = 0x4162, which is 16738.
                flag = (ch << 8 | num);
                it.next();
                break;

            case DECIMAL:
                if (!CType.isAsciiDigit(ch))
                    throw Util.newParseException(reader, "flag digit expected");
                // Leading zeros are allowed, so "007" gives 7.
                flag = ch - '0';
                try {
                    while (CType.isAsciiDigit(num = it.next())) {
                        flag = Math.multiplyExact(flag, 10);
                        flag = Math.addExact(flag, num - '0');
                    }
                } catch (ArithmeticException e) {
                    // On overflow the value is pinned at Integer.MAX_VALUE so that the range check
                    // below reports it. "99999999999", "65510" and "0" all fail as out of range.
                    flag = Integer.MAX_VALUE;
                }
                if (flag == 0 || flag > FLAG_MAX)
                    throw Util.newParseException(reader, "flag out of range");
                break;

            default:
                throw new AssertionError(m_flagType);
        }

        if (aliasCheck) flag = m_stdFlags.resolveAlias(flag);
        return flag;
    }

    @SuppressWarnings("ConstantConditions")
    private int parseNumber(LineNumberReader reader, CharIterator it) throws ParseException {
        char ch = Strings.gSkipIf(it, Util::isSpace), num;
        if (!CType.isAsciiDigit(ch))
            throw Util.newParseException(reader, "number expected");

        int num0;
        try {
            num0 = ch - '0';

            while (CType.isAsciiDigit(num = it.next())) {
                num0 = Math.multiplyExact(num0, 10);
                num0 = Math.addExact(num0, num - '0');
            }
        } catch (ArithmeticException e) {
            throw Util.newParseException(reader, "number out of range");
        }

        return num0;
    }

    /**
     * Returns the next run of non-space chars, or null when only whitespace is left; '#' is an
     * ordinary char here.
     */
    private String parseToken(CharIterator it) {
        if (Strings.gSkipIf(it, Util::isSpace) == '\uffff')
            return null;

        int start = it.getIndex();
        Strings.gSkipIfNot(it, Util::isSpace);

        return it.headString(start);
    }

    /**
     * Accepts only whitespace, or a '#' or "//" comment, after the arguments. On failure it
     * rewinds to the line start to recover the option name for the message, as in "LANG: EOL (or
     * comment) expected after option", then restores the position. For table rows, the name is the
     * row's own option name.
     */
    private void checkEndOfOptionLine(LineNumberReader reader, CharIterator it) throws ParseException {
        char ch = Strings.gSkipIf(it, Util::isSpace);
        if (!isEndOfLineOrComment(ch, it)) {
            String option;
            {
                int old_index = it.getIndex();
                it.setIndex(it.getBeginIndex());
                Strings.gSkipIf(it, Util::isSpace);
                int start = it.getIndex();
                Strings.gSkipIf(it, Util::isOptionChar);
                option = it.headString(start);
                it.setIndex(old_index);
            }

            throw Util.newParseException(reader, "%s: EOL (or comment) expected after option", option);
        }
    }

    /**
     * Keeps only flags that are not standard flags; the set accumulates across all rules of all
     * affix classes.
     */
    private void updateContinuationClasses(FlagSet flags) {
        MutableFlagSet classes = m_contClasses;
        for (IntIterator it = flags.iterator(); it.hasNext(); ) {
            int flag = it.next();
            if (!StdFlags.isStdFlag(flag))
                classes.add(flag);
        }
    }

    private static boolean isEndOfLineOrComment(char ch, CharIterator it) {
        return ch == '\uffff'
                || ch == '#'
                || ch == '/' && it.peek() == '/';
    }
}
