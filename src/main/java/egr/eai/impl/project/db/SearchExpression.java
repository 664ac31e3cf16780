package egr.eai.impl.project.db;

import egr.epr.unicode.UCD;
import egr.generic.CodePointIterator;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * Splits a search string into terms. Included and excluded terms go into two maps whose values are
 * the exact flags, while m_termList keeps all terms in input order for format and
 * getAndRemoveLastTerm.
 */
public final class SearchExpression
{

    public static final class Term
    {
        /**
         * The search-term
         */
        public final SearchTerm term;

        /**
         * Tells if the related term shall be searched as is, without further
         * matching rules.
         */
        public final boolean exact;

        /**
         * Tells if the result objects shall be excluded if they match the
         * associated {@link #term}.
         */
        public final boolean exclude;

        private Term(SearchTerm term, boolean exact, boolean exclude)
        {
            this.term = term;
            this.exact = exact;
            this.exclude = exclude;
        }

        /**
         * Adjacent exact terms with the same exclusion flag are written inside one pair of quotes,
         * for example -"foo bar".
         */
        private boolean canBeMerged(Term myPrevious)
        {
            return exact && myPrevious.exact &&
                exclude == myPrevious.exclude;
        }
    }

    public SearchExpression(String search_expr)
    {
        CodePointIterator it = new CodePointIterator(
            new StringCharacterIterator(search_expr)
        );

        // expecting an expression of the form
        //
        //  :
        //  ( "-" | "" ) ( "\"" ( { non-whitespace }* ) "\"" | non-whitespace *
        //  :

        for (int c = it.current(); c != CharacterIterator.DONE; c = it.next()) {
            if (UCD.isWhiteSpace(c)) {
                continue;
            }

            // A leading '-' marks the whole following term, or the whole quoted group, as
            // excluded.
            boolean excl_term = c == '-';
            if (excl_term) {
                c = it.next();
            }

            // Inside quotes, each whitespace-separated word becomes its own exact term with the
            // same exclusion flag. Without a closing quotation mark, the group runs to the end of
            // the input.
            if (c == '\"') {
                // Strings like
                //
                // "Foo"Bar
                //
                // are not supported: the closing quotation mark terminates
                // the quoted terms

                for (c = it.next();
                     c != CharacterIterator.DONE && c != '\"';
                     c = it.current())
                {
                    while (UCD.isWhiteSpace(c)) {
                        c = it.next();
                    }
                    IntPredicate terminator = (cx) ->
                        UCD.isWhiteSpace(cx) || cx == '\"';
                    // parseTerm leaves the iterator on the terminator, which is why the loop
                    // update reads current() instead of advancing.
                    parseTerm(it, true, excl_term, terminator);
                }
            }
            else {
                IntPredicate terminator = (cx) -> UCD.isWhiteSpace(cx);
                parseTerm(it, false, excl_term, terminator);
            }
        }
    }

    /**
     * @return
     *      <b>true</b> if no search term is defined, or <b>false</b> if
     *      at least one sub-term is available.
     */
    public boolean isEmpty()
    {
        return m_include.isEmpty() && m_exclude.isEmpty();
    }

    public Map<SearchTerm,Boolean> getIncluded()
    {
        return Collections.unmodifiableMap(m_include);
    }

    public Map<SearchTerm,Boolean> getExcluded()
    {
        return Collections.unmodifiableMap(m_exclude);
    }

    /**
     *  Returns the last sub-term of the {@link SearchExpression} object,
     *  removes the term from the {@link SearchExpression} object, or returns
     *  <b>null</b> if no more term is available.
     *
     * @return
     *      the last sub-term of the {@link SearchExpression} object, or
     *      <b>null</b> if no more term is available.
     */
    public Term getAndRemoveLastTerm()
    {
        int size = m_termList.size();
        if (size == 0) {
            return null;
        }
        else {
            // Terms kept out of the index were never put into the maps, so the map removal does
            // nothing for them.
            Term ret = m_termList.remove(size - 1);
            ((ret.exclude) ? m_exclude : m_include).remove(ret.term);
            return ret;
        }
    }

    /**
     * Formats all terms of this {@link SearchExpression} followed by
     * <var>myTerm</var>, which is rendered as <var>searchExpr</var>, and
     * returns the result string.
     */
    public String format(Term myTerm, String searchExpr)
    {
        // take over upper-case characters of the term's value
        String term = myTerm.term.getValue();
        // If the term starts with an upper-case letter, each character of searchExpr whose
        // upper-case form equals the term character at the same position takes that character.
        // Example: term "Foo" and searchExpr "foobar" give "Foobar".
        CharacterIterator it = new StringCharacterIterator(term);
        char sc = it.current();
        if (Character.isUpperCase(sc)) {
            StringBuilder sb = new StringBuilder();
            CharacterIterator it2 = new StringCharacterIterator(searchExpr);
            for (char c = it2.current(); c != CharacterIterator.DONE; c = it2.next()) {
                sb.append((Character.toUpperCase(c) == sc) ? sc : c);
                sc = it.next();
            }
            searchExpr = sb.toString();
        }
        // Earlier terms are written with their own values; only myTerm is replaced by searchExpr.
        Formatter f = new Formatter();
        for (Term term2 : m_termList) {
            String term2Str = term2.term.getValue();
            f.format(term2, term2Str);
        }
        f.format(myTerm, searchExpr);
        return f.done();
    }

    private void parseTerm
    (
        CodePointIterator it,
        boolean exact, boolean exclude,
        IntPredicate terminator
    )
    {
        SearchTerm.Builder term_builder = new SearchTerm.Builder();

        int c = it.current();
        while (c != CharacterIterator.DONE && !terminator.test(c)) {
            int ucd_class = UCD.getCharClass(c);

            // bits 3..5 of the character class select the category
            switch (ucd_class & 0x38) {
                case 8:
                case 16:
                case 24:
                case 40:
                    term_builder.appendNonPunct(c);
                    break;
                case 32:
                    term_builder.appendPunctuation(c, ucd_class);
                    break;
                default:
                    // characters of all other categories are skipped
                    break;
            }
            c = it.next();
        }

        SearchTerm term = term_builder.get();
        if (term != null) {
            // Terms excluded from the index still go into m_termList, so format reproduces them,
            // but they stay out of the maps, so isEmpty can be true while terms exist. A repeated
            // term keeps the exact flag of its last occurrence.
            if (!term.excludeFromIndex()) {
                ((exclude) ? m_exclude : m_include).put(term, exact);
            }
            m_termList.add(new Term(term, exact, exclude));
        }
    }

    private static final class Formatter
    {
        /**
         * A space always separates terms, and the previous quote group is closed only when the
         * next term cannot join it. Example: exact foo, exact bar and plain baz give "foo bar"
         * baz.
         */
        void format(Term next, String myTerm)
        {
            StringBuilder sb = m_sb;
            Term prev = m_prevTerm;
            boolean merged = false;
            if (prev != null) {
                merged = next.canBeMerged(prev);
                if (!merged && prev.exact) {
                    sb.append('"');
                }
                sb.append(' ');
            }
            if (!merged) {
                if (next.exclude) {
                    sb.append('-');
                }
                if (next.exact) {
                    sb.append('"');
                }
            }
            sb.append(myTerm);
            m_prevTerm = next;
        }

        String done()
        {
            StringBuilder sb = m_sb;
            Term prev = m_prevTerm;
            // Closes a quote group left open by the last term.
            if (prev != null && prev.exact) {
                sb.append('"');
            }
            return sb.toString();
        }

        private final StringBuilder m_sb = new StringBuilder();

        private Term m_prevTerm;
    }

    private final HashMap<SearchTerm,Boolean> m_include = new HashMap<>();

    private final HashMap<SearchTerm,Boolean> m_exclude = new HashMap<>();

    private final ArrayList<Term> m_termList = new ArrayList<>();
}
