/*
 * Represents a list of two-letter language codes whose optional final element, the empty string
 * meaning "default", is kept not in the stored list but as the m_withDefault flag. Every list
 * query (size, get, contains, indexOf, iteration) adds that virtual last element back. Without the
 * flag these delegate straight to m_langCodes; with it they use AbstractList's index-based
 * versions, which call size and get. Public constructors check their input through validate and
 * isValidISOLanguageCode, while the private ones accept codes already checked. The
 * with/without-default and addIfAbsent methods return this when nothing changes, and otherwise
 * build new instances that may share m_langCodes.
 */
package egr.generic;

import egr.epr.LanguageTag;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * An immutable list of ISO 639-1 alpha-2 language codes, optionally followed
 * by an empty code for “default.”
 */
public final class LanguageList extends AbstractList<String>
        implements ImmutableList<String> {

    private static final long serialVersionUID = 4517361134377825290L;
    // Not null.
    private final ImmutableList<String> m_langCodes;
    /**
     * True when the list ends with a virtual empty code; it adds one to size and occupies index
     * m_langCodes.size().
     */
    private final boolean m_withDefault;
    /** Empty list without “show default.” */
    public static final LanguageList EMPTY;
    static {
        // EMPTY is assigned in this block before DEFAULT's initializer runs, since static
        // initializers execute in textual order; DEFAULT calls EMPTY.withDefault() and needs EMPTY
        // already set.
        EMPTY = new LanguageList(Immutable.emptyList(), false);
    }
    /** Default list only. */
    public static final LanguageList DEFAULT = EMPTY.withDefault();

    public LanguageList(List<String> langCodes)
            throws IllegalArgumentException {
        // validate returns true only when the empty code is present, and it has already ensured
        // that code is last, so dropping the final element strips exactly it; e.g. ["en", ""]
        // stores ["en"] with the flag set.
        boolean withDefault = validate(langCodes);
        if (!withDefault)
            m_langCodes = Immutable.copy(langCodes);
        else
            m_langCodes = Immutable.copy(langCodes.subList(0,
                    langCodes.size() - 1));
        m_withDefault = withDefault;
    }

    /**
     * @param withDefault - if <code>true</code>, a zero-length language
     *            code is added to end of list; {@code langCodes} must not
     *            contain a zero-length language code.
     */
    public LanguageList(List<String> langCodes, boolean withDefault)
            throws IllegalArgumentException {
        // Here the empty code may only come from the flag, so an empty entry in langCodes is
        // rejected even in last position.
        boolean sawDefault = validate(langCodes);
        if (sawDefault)
            throw new IllegalArgumentException(
                    "langCodes: language code must not be empty");
        m_langCodes = Immutable.copy(langCodes);
        m_withDefault = withDefault;
    }

    public LanguageList(String langCode) {
        // Accepts only a length-2 code that passes the character check; the empty string is
        // rejected here, and a default-only list comes from getInstance("") or DEFAULT.
        if (!isValidISOLanguageCode(langCode)) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT,
                            "langCode: '%s' is not a valid ISO 639-1 code",
                            langCode));
        }
        m_langCodes = Immutable.singletonList(langCode);
        m_withDefault = false;
    }


    public LanguageList(String langCode, boolean withDefault) {
        if (!isValidISOLanguageCode(langCode)) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT,
                            "langCode: '%s' is not a valid ISO 639-1 code",
                            langCode));
        }
        m_langCodes = Immutable.singletonList(langCode);
        m_withDefault = withDefault;
    }


    // For the withDefault and addIfAbsent methods.  These share the
    // m_langCodes instance, which is immutable, so this doesn't matter.
    private LanguageList(final ImmutableList<String> langCodes,
            boolean withDefault) {
        m_langCodes = langCodes;
        m_withDefault = withDefault;
    }

    // For the subList and addIfAbsent methods, where we know the langCodes
    // array satisfies our constraints (no invalid entries).
    private LanguageList(String[] langCodes, boolean withDefault) {
        m_langCodes = Immutable.wrap(langCodes);
        m_withDefault = withDefault;
    }

    /**
     * @param langCode - <code>""</code> to obtain a <em>Show Default</em> list.
     * @retval the instance
     */
    public static LanguageList getInstance(String langCode) {
        // The empty code maps to the shared DEFAULT instance; any other string must pass the
        // single-code constructor's check or it throws.
        return langCode.isEmpty() ? DEFAULT : new LanguageList(langCode);
    }

    /**
     * @param lang - if not an ISO alpha-2 language code, a <em>Show Default</em>
     * list is returned
     * @retval the instance
     */
    public static LanguageList getInstance(LanguageTag lang) {
        // Only the subtag's length is tested here; a two-character subtag that fails the
        // constructor's character check still throws, while any other length yields DEFAULT.
        String langCode = lang.getLanguageSubtag();
        return (langCode.length() == 2) ? new LanguageList(langCode) : DEFAULT;
    }

    @Override
    public int size() {
        // The virtual empty code counts as one element, so ["en"] with the flag has size 2.
        return m_withDefault ? m_langCodes.size() + 1 : m_langCodes.size();
    }

    @Override
    public boolean isEmpty() {
        // A list holding only the virtual empty code, like DEFAULT, is not empty.
        return m_langCodes.isEmpty() && !m_withDefault;
    }

    @Override
    public boolean contains(Object o)
            throws ClassCastException, NullPointerException {
        // The cast throws ClassCastException for a non-String, and a null argument throws
        // NullPointerException at length(); only lengths 0 and 2 can ever match.
        String langCode = (String) o;

        switch (langCode.length()) {
        case 0:
            return m_withDefault;
        case 2:
            return m_langCodes.contains(langCode);
        }
        return false;
    }

    @Override
    public Iterator<String> iterator() {
        // The inherited iterator calls this.size(), this.get(int).
        return m_withDefault ? super.iterator() : m_langCodes.iterator();
    }

    @Override
    public Object[] toArray() {
        // With the flag, the inherited version walks this.iterator(), so the resulting array ends
        // with "".
        return m_withDefault ? super.toArray() : m_langCodes.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return m_withDefault ? super.toArray(a) : m_langCodes.toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c)
            throws ClassCastException, NullPointerException {
        // The inherited containsAll(Collection<?> calls this.contains(Object),
        // which only uses fast method m_langCodes.contains(Object).
        return super.containsAll(c);
    }

    @Override
    public String get(int index) throws IndexOutOfBoundsException {
        // Index m_langCodes.size() is the virtual empty code's slot; any other index, including an
        // out-of-range one, is passed to m_langCodes.get, so for ["en"] with the flag get(1)
        // returns "" while get(2) goes to the stored list.
        if (m_withDefault && index == m_langCodes.size())
            return "";
        return m_langCodes.get(index);
    }

    @Override
    public int indexOf(Object o) throws ClassCastException, NullPointerException {
        switch (((String) o).length()) {
        case 0:
            // The empty code can only sit at the last index, which equals the stored list's size;
            // e.g. ["en", "fr"] with the flag gives 2.
            return m_withDefault ? m_langCodes.size() : -1;
        case 2:
            return m_langCodes.indexOf(o);
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o)
            throws ClassCastException, NullPointerException {
        switch (((String) o).length()) {
        case 0:
            // Same as indexOf: the empty code occurs at most once, in the last position.
            return m_withDefault ? m_langCodes.size() : -1;
        case 2:
            return m_langCodes.lastIndexOf(o);
        }
        return -1;
    }

    @Override
    public ListIterator<String> listIterator() {
        // The inherited listIterator() calls this.size(), this.listIterator(int)
        // , this.get(int).
        return m_withDefault ? super.listIterator() : m_langCodes.listIterator();
    }

    @Override
    public ListIterator<String> listIterator(int index) {
        // The inherited listIterator(int) calls this.size(), this.get(int).
        return m_withDefault ? super.listIterator(index)
                : m_langCodes.listIterator(index);
    }

    @Override
    public LanguageList subList(int fromIndex, int toIndex)
            throws IndexOutOfBoundsException {
        // Indexes are checked against the virtual size, so toIndex may reach past the empty code's
        // slot.
        int size = size();
        int len = toIndex - fromIndex;
        if (fromIndex < 0 || toIndex > size || len < 0)
            throw new IndexOutOfBoundsException();
        int n;
        boolean withDefault;
        // The empty code is included only when the range runs to the end of a list that has it;
        // then one fewer stored code is copied. E.g. for [en, fr, ""]: subList(1, 3) copies fr and
        // sets the flag, subList(2, 3) copies nothing and sets the flag, and subList(3, 3) gives n
        // = -1, handled below as an empty list without the flag.
        if (!m_withDefault || toIndex < size) {
            n = len;
            withDefault = false;
        } else if ((n = len - 1) >= 0) {
            withDefault = true;
        } else {
            n = 0;
            withDefault = false;
        }
        // Copies the selected stored codes into a fresh array; the private array constructor skips
        // validation because the codes came from this list.
        String[] langCodes = new String[n];
        for (int i = 0; i < n; i++)
            langCodes[i] = m_langCodes.get(fromIndex + i);
        return new LanguageList(langCodes, withDefault);
    }

    public LanguageList withDefault() {
        // Both variants share the same immutable m_langCodes and only change the flag.
        return m_withDefault ? this : new LanguageList(m_langCodes, true);
    }

    public LanguageList withoutDefault() {
        return m_withDefault ? new LanguageList(m_langCodes, false) : this;
    }

    public LanguageList withDefault(boolean withDefault) {
        return m_withDefault == withDefault ? this :
            new LanguageList(m_langCodes, withDefault);
    }

    public boolean isWithDefault() {
        return m_withDefault;
    }

    public boolean isWithoutDefault() {
        return !m_withDefault;
    }

    public LanguageList addIfAbsent(LanguageList list) {
        // When this list has no codes but the argument does, the call is reversed so the result
        // keeps the argument's order; the reversed call lands in the next branch, which only
        // merges the flag. E.g. DEFAULT.addIfAbsent([de]) yields [de, ""].
        if (m_langCodes.isEmpty() && !list.m_langCodes.isEmpty())
            return list.addIfAbsent(this);
        // No codes to add: the result differs from this only when the argument has the flag and
        // this lacks it.
        if (list.m_langCodes.isEmpty()) {
            if (m_withDefault || !list.m_withDefault)
                return this;
            return new LanguageList(m_langCodes, true);
        }

        // Count number of additions.
        int count = 0;
        // A first pass counts codes not already present so the new array can be sized exactly; the
        // second pass fills them in the argument's order after this list's codes.
        for (String langCode : list.m_langCodes) {
            if (!m_langCodes.contains(langCode))
                ++count;
        }
        if (count == 0) {
            if (m_withDefault || !list.m_withDefault)
                return this;
            return new LanguageList(m_langCodes, true);
        }

        int n = m_langCodes.size();
        String[] langCodes = new String[n + count];
        m_langCodes.toArray(langCodes);
        int i = n;
        for (String langCode : list.m_langCodes) {
            if (!m_langCodes.contains(langCode))
                langCodes[i++] = langCode;
        }
        assert (i == langCodes.length);
        // The result has the empty code if either side had it.
        boolean withDefault = m_withDefault || list.m_withDefault;
        return new LanguageList(langCodes, withDefault);
    }

    public LanguageList addIfAbsent(String langCode)
            throws IllegalArgumentException {
        // Rejects the empty string too, so the default can only be added through withDefault.
        if (!isValidISOLanguageCode(langCode)) {
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT,
                            "langCode: '%s' is not a valid ISO 639-1 code",
                            langCode));
        }
        if (m_langCodes.contains(langCode))
            return this;

        // Appends the new code after the existing ones and keeps this list's flag, so the empty
        // code stays virtual and last.
        int n = m_langCodes.size();
        String[] langCodes = new String[n + 1];
        m_langCodes.toArray(langCodes);
        langCodes[n++] = langCode;

        return new LanguageList(langCodes, m_withDefault);
    }

    /**
     * Returns whether the list ends in an empty code. The flag is checked at the top of each
     * iteration, so any element after an empty one throws; an empty list returns false.
     */
    private static boolean validate(List<String> langCodes)
            throws IllegalArgumentException {
        boolean withDefault = false;
        for (String langCode : langCodes) {
            if (withDefault) {
                // Must be last in list
                throw new IllegalArgumentException(
                        "langCodes: empty language code must be last in list");
            }
            // Length 0 marks the default and length 2 continues only if valid; an invalid pair
            // breaks out of the switch and any other length falls through it, and both reach the
            // throw below.
            switch (langCode.length()) {
            case 0:
                withDefault = true;
                continue;
            case 2:
                if (isValidISOLanguageCode(langCode))
                    continue;
                break;
            }
            throw new IllegalArgumentException(
                    String.format(Locale.ROOT,
                            "langCodes: '%s' is not a valid ISO 639-1 code",
                            langCode));
        }
        return withDefault;
    }

    /**
     * Requires exactly two characters, each passing CType.isAsciiLower; the length test comes
     * first so charAt never goes out of range.
     */
    private static boolean isValidISOLanguageCode(String langCode) {
        return langCode.length() == 2 &&
                CType.isAsciiLower(langCode.charAt(0)) &&
                CType.isAsciiLower(langCode.charAt(1));
    }
}
