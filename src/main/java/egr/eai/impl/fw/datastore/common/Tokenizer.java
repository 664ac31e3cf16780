/*
 * Scans table definition text from a CharacterIterator and tracks line and column for error
 * messages. Each read first skips white space and '//' comments, then returns a keyword in upper
 * case, an identifier in lower case unless double-quoted, or a single delimiter character.
 * Identifiers start with a letter or '_', or also '$' when internal, and continue with letters,
 * decimal digits, '_' or '$'. The try variants return null or false when the expected token is
 * absent, leaving it unconsumed apart from the skipped white space. newSyntaxException reports the
 * current position.
 */
package egr.eai.impl.fw.datastore.common;

import egr.eai.fw.datastore.SyntaxException;
import egr.epr.unicode.CaseConverter;
import egr.epr.unicode.UCD;
import egr.generic.CodePointIterator;
import egr.generic.Pair;

import java.text.CharacterIterator;

/**
 * Scanner for table definitions.
 */
final class Tokenizer extends CodePointIterator { //
    /**
     * When true, identifiers may also start with '$'.
     */
    private final boolean m_internal;
    /**
     * One-based line counter; the index where the current line begins is kept so that columns can
     * be computed from it.
     */
    private int m_lineNumber;
    private int m_beginOfLineIndex;

    // --------------------------------------------------------------------------------------------------------------------------------
    // construction
    // --------------------------------------------------------------------------------------------------------------------------------
    Tokenizer(final CharacterIterator it, final boolean internal) {
        super(it);
        m_internal = internal;
        m_lineNumber = 1;
        m_beginOfLineIndex = 0;
    }

    @Override
    protected int next(final CharacterIterator it) {
        // Each advance in this class goes through this override, so stepping past a '\n'
        // increments the line and records the index after it as the new line start.
        if (current(it) == 0x0A) {
            m_lineNumber++;
            m_beginOfLineIndex = it.getIndex() + 1;
        }
        return super.next(it);
    }

    // --------------------------------------------------------------------------------------------------------------------------------
    // utilities
    // --------------------------------------------------------------------------------------------------------------------------------
    String keyword() throws SyntaxException {
        final CharacterIterator it = m_it;
        int cp = skipWhiteSpace(it);
        if (!isIDStart(cp, m_internal)) {
            throw newSyntaxException("keyword expected");
        }
        // The word is read as written and then upper-cased, so "key" yields "KEY".
        return CaseConverter.toUpper(keywordOrIdentifier(it, cp)); // keywords are case-insensitive
    }

    /**
     * Returns null when the next non-space character cannot start an identifier, such as ',', ')'
     * or a double quote.
     */
    String tryKeyword() {
        final CharacterIterator it = m_it;
        int cp = skipWhiteSpace(it);
        if (!isIDStart(cp, m_internal)) {
            return null;
        }
        return CaseConverter.toUpper(keywordOrIdentifier(it, cp)); // keywords are case-insensitive
    }

    String identifier(final String id) throws SyntaxException {
        final CharacterIterator it = m_it;
        int cp = skipWhiteSpace(it);
        // Quoted identifiers keep their case; unquoted ones are lower-cased below.
        if (cp == '"') return quotedIdentifier(it);
        if (!isIDStart(cp, m_internal)) {
            throw newSyntaxException("%s expected", id);
        }
        return CaseConverter.toLower(keywordOrIdentifier(it, cp));
    }

    /**
     * Returns the text as written together with a flag that is TRUE when it was quoted, leaving
     * case handling to the caller.
     */
    Pair<String, Boolean> keywordOrIdentifier(final String id) throws SyntaxException {
        final CharacterIterator it = m_it;
        int cp = skipWhiteSpace(it);
        if (cp == '"') return new Pair<>(quotedIdentifier(it), Boolean.TRUE); // is double quoted characters, case-sensitive
        if (!isIDStart(cp, m_internal)) {
            throw newSyntaxException("%s expected", id);
        }
        return new Pair<>(keywordOrIdentifier(it, cp), Boolean.FALSE);
    }

    void consume(final char delim) throws SyntaxException {
        consume(m_it, delim);
    }

    boolean tryConsume(final char delim) {
        return tryConsume(m_it, delim);
    }

    SyntaxException newSyntaxException(final String message, final Object... args) {
        // Zero-based offset from the line start, so an error at the first character of a line
        // reports column 0.
        final int column = m_it.getIndex() - m_beginOfLineIndex;
        return new SyntaxException(m_lineNumber, column, message, args);
    }

    // --------------------------------------------------------------------------------------------------------------------------------
    // utilities
    // --------------------------------------------------------------------------------------------------------------------------------
    static boolean isIDStart(final int c) {
        return isIDStart(c, /*internal*/false);
    }

    static boolean isIDStart(final int c, final boolean internal) {
        // '&&' binds tighter than '||', so '$' counts as a start character only when internal,
        // while isIDPart always accepts it.
        return UCD.isLetter(c) || c == '_' || c == '$' && internal;
    }

    static boolean isIDPart(final int c) {
        return UCD.isLetterOrDecimalDigit(c) || c == '_' || c == '$';
    }

    // --------------------------------------------------------------------------------------------------------------------------------
    // base implementation
    // --------------------------------------------------------------------------------------------------------------------------------
    private String keywordOrIdentifier(final CharacterIterator it, final int cp) {
        final StringBuilder buf = new StringBuilder();
        buf.appendCodePoint(cp);
        // Stops at the first non-identifier character, which stays current for the next read.
        for (int p; isIDPart(p = next(it));) {
            buf.appendCodePoint(p);
        }
        return buf.toString();
    }

    private String quotedIdentifier(final CharacterIterator it) throws SyntaxException {
        final StringBuilder buf = new StringBuilder();
        for (int cp;;) {
            // The first next() steps past the opening quote. A doubled quote adds one quote
            // character, so "a""b" yields a"b; a single closing quote ends the loop with the
            // character after it current.
            if ((cp = next(it)) == CharacterIterator.DONE) {
                throw newSyntaxException("unterminated quoted identifier");
            } else if (cp == '"') {
                if ((cp = next(it)) != '"') { // test for '""'
                    break; // no
                }
            }
            buf.appendCodePoint(cp);
        }
        return buf.toString();
    }

    private void consume(final CharacterIterator it, final char delim) throws SyntaxException {
        // White space and comments before the delimiter are skipped, so "  ;" is accepted.
        if (skipWhiteSpace(it) != delim) {
            throw newSyntaxException("'%c' expected", delim);
        }
        next(it); // consume delim
    }

    private boolean tryConsume(final CharacterIterator it, final char delim) {
        if (skipWhiteSpace(it) != delim) {
            return false;
        }
        next(it); // consume delim
        return true;
    }

    private int skipWhiteSpace(final CharacterIterator it) {
        for (int cp = current(it);;) {
            if (!UCD.isWhiteSpace(cp)) { // consume white space
                // A lone '/' is returned as an ordinary character; only '//' starts a comment.
                if (cp != '/' || peek(it) != '/') { // find '//' ...
                    return cp; // no
                }
                // The character after the comment is checked again, so consecutive comment lines
                // and indentation are skipped together.
                cp = skipComment(it); // skip eol-comment
            } else {
                cp = next(it); // skip white space
            }
        }
    }

    private int skipComment(final CharacterIterator it) {
        assert current(it) == '/';

        int cp = next(it);
        assert cp == '/';

        for (;;) {
            cp = next(it);
            // Returns the first character after the newline, or DONE when the comment runs to the
            // end of the input.
            if (cp == '\n') return next(it);
            if (cp == CharacterIterator.DONE) return cp;
        }
    }
}
