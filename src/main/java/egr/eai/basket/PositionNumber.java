package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;
import egr.generic.CType;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.StringCharacterIterator;
import java.util.Arrays;

/** The number of a basket position, a simple <em>int</em> array with numbers,
 *  from top-level (first) to bottom-level (last).
 */
public final class PositionNumber implements Comparable<PositionNumber> {

    /** The empty sequence. */
    public static final PositionNumber NONE = new PositionNumber();

    //----------------------------------------------------------------------------------------------
    //  methods
    //----------------------------------------------------------------------------------------------

    /** Determines the result of the equality relation on position numbers.
     *  @param other The other object to evaluate against.
     *  @return true iff <code>other</code> is a PositionNumber with all numbers equal to this object's. */
    @Override public boolean equals (Object other) {
        if (!(other instanceof PositionNumber)) {
            return false;
        }
        return Arrays.equals(m_numbers, ((PositionNumber)other).m_numbers);
    }   // equals

    /** Hash code for the position number sequence. */
    @Override public int hashCode () {
        // Derived only from the array contents, which keeps it consistent with equals; the
        // constant offset does not change which numbers collide.
        return 83 * 5 + Arrays.hashCode(m_numbers);
    }   // hashCode

    /** String representation for this position number.
     *  @return The numbers in decimal notation separated by dots; the empty string for
     *  {@link #NONE}.
     */
    @Override public String toString () {
        int[] l_positionNumber = m_numbers;
        switch (l_positionNumber.length) {
            case 0:
                return "";
            case 1:
                return Integer.toString(l_positionNumber[0]);
            default:
                // length > 1
                StringBuilder sb = new StringBuilder(l_positionNumber.length << 2);
                sb.append(l_positionNumber[0]);
                for (int i = 1; i < l_positionNumber.length; ++i) {
                    sb.append('.').
                       append(l_positionNumber[i]);
                }
            return sb.toString();
        }   // switch length
    }   // toString

    /** Compares this position number sequence and the given one.<br>
     *  The relation is determined by the elements first and by length second.
     *  @param other The given position number.
     *  @return Negative value &lt;=&gt; <code>this</code> is less than <code>other</code>.
     *  Zero &lt;=&gt; <code>this</code> and <code>other</code> represent the same position number array.
     *  Positive value &lt;=&gt; <code>this</code> is greater than <code>other</code>. */
    @Override public int compareTo (PositionNumber other) {
        int[] l_this = m_numbers;
        int[] l_other = other.m_numbers;
        int l_thisLen = l_this.length;
        int l_otherLen = l_other.length;
        int l_minLen = Math.min(l_thisLen, l_otherLen);
        for (int i = 0; i < l_minLen; i++) {
            // Both operands are non-negative, so their difference stays within int range.
            // Examples: 1.2 < 1.2.1 < 1.3, and NONE sorts before every other number.
            int l_compare = l_this[i] - l_other[i];
            if (l_compare != 0) {
                return l_compare;
            }
        }
        // prefixes are equal: longer is greater
        return (l_thisLen - l_otherLen);
    }   // compareTo

    //----------------------------------------------------------------------------------------------

    /** The length of the position number sequence.
     *  @return The length (depth), which is zero for {@link #NONE}.
     */
    public int length () {
        return m_numbers.length;
    }   // length

    /** The <tt>idx</tt>-th number whereby zero denotes the top level.
     *  @param idx The index of the number.
     *  @return The number at index <tt>idx</tt>; a non-negative integer.
     */
    public int get (int idx) {
        return m_numbers[idx];
    }   // get

    /** The full position number array.
     *  @return A copy of the internal array of non-negative integers.
     */
    public int[] toArray () {
        // A copy is returned, so callers cannot alter this immutable value through the array.
        return m_numbers.clone();
    }   // toArray()

    /** The full position number array.
     *  @param a An array which is reused if sufficiently long.
     *  @return An array holding the numbers in its first {@link #length()} elements.
     */
    public int[] toArray (int[] a) {
        int[] l_positionNumber = m_numbers;
        int l_length = l_positionNumber.length;
        // When a is too short, a new array of exact length is returned instead of a, so callers
        // must always use the return value.
        if (a.length < l_length) {
            a = l_positionNumber.clone();
        } else {
            // a is long enough
            System.arraycopy(l_positionNumber, 0, a, 0, l_length);
        }
        return a;
    }   // toArray(...)

    /** Creates a position number from its string representation.
     *  @param str The string in dot-separated decimal notation.
     *  @return The equivalent position number.
     *  @exception IllegalArgumentException If <code>str</code> is not a valid representation of a position number.
     */
    public static PositionNumber fromString (String str) {
        try {
            CharacterIterator l_cit = new StringCharacterIterator(str);
            PositionNumber l_pn = parse(l_cit);
            // Rejects trailing input such as "1.2x". Empty input fails earlier in parse, because
            // DONE is not a digit.
            if (l_cit.current() != CharacterIterator.DONE) {
                throw new IllegalArgumentException("str: EOS expected after position number");
            }
            return l_pn;
        } catch (ParseException pex) {
            throw new IllegalArgumentException("str: invalid position number (" + pex.getMessage() + ')');
        }
    }   // fromString

    /** Parses a position number from a character iterator.
     *  @param cit The iterator.
     *  @return The position number.
     *  @exception ParseException If the characters do not represent a valid position number.
     */
    public static PositionNumber parse (CharacterIterator cit) throws ParseException {
        // up to 4 numbers no realloc occurs
        int[] l_va = new int[4];
        int l_length = 0;
        char current = cit.current();
        for (;;) {
            if (!CType.isAsciiDigit(current)) {
                throw new ParseException("decimal digit expected", cit.getIndex());
            }
            // Grows by doubling, so the sequence goes 4, 8, 16 elements.
            if (l_va.length == l_length) {
                // need for one more element: double length
                l_va = Arrays.copyOf(l_va, l_length+l_length);
            }
            l_va[l_length++] = Strings.gParseInt(cit, 10);
            if (cit.current() != '.') {
                // no further number follows -> this is the end.
                break;
            }
            // After a dot a digit must follow, so "1." and "1..2" fail at the top of the loop.
            current = cit.next();
        }
        // Trims to the exact length, because the array is handed over to the constructor without
        // copying and length() reads its size.
        if (l_va.length > l_length) {
            l_va = Arrays.copyOf(l_va, l_length);
        }
        return new PositionNumber(l_va);
    }   // parse

    /**
     * Lazy creation without locking. A race may build two parsers, which is harmless because the
     * parser holds no state.
     */
    public static AttributeParser<PositionNumber> parser () {
        AttributeParser<PositionNumber> ap = s_parser;
        if (ap == null) {
            s_parser = ap = new AttributeParser<PositionNumber>() {
                @Override public PositionNumber parse (String str) throws IllegalArgumentException {
                    return fromString(str);
                }
            };
        }
        return ap;
    }   // parser

    private static volatile AttributeParser<PositionNumber> s_parser;

    /** Constructor for the simple position number consisting of <tt>num1</tt>.
     *  @param num1 The number.
     *  @exception IllegalArgumentException If <code>num1 &lt; 0</code>.
     */
    public PositionNumber (int num1) {
        if (num1 < 0) {
            throw new IllegalArgumentException("position number must not be negative");
        }
        m_numbers = new int[]{num1};
    }   // (int)

    /** Constructor for sequences obtained by appending <tt>num</tt> to <tt>base</tt>.
     *  @param base The base.
     *  @param num An additional leaf.
     *  @exception NullPointerException If <code>base == null</code>.
     *  @exception IllegalArgumentException If <code>num &lt; 0</code>.
     */
    public PositionNumber (PositionNumber base, int num) {
        if (num < 0) {
            throw new IllegalArgumentException("position number must not be negative");
        }
        int blen = base.length();
        // reserve the last position (blen != 0 possible)
        int[] bskPosNr = base.toArray(new int[blen+1]);
        bskPosNr[blen] = num;
        m_numbers = bskPosNr;
    }   // (PositionNumber, int)

    /** Constructor for the empty position number.
     */
    private PositionNumber () {
        m_numbers = new int[0];
    }   // ()

    /** Constructor.
     *  @param pNum The numbers as non-negative integers.
     */
    private PositionNumber (int[] pNum) {
        // Takes ownership of pNum, so the caller must not keep or modify it afterwards. An empty
        // array is reserved for NONE.
        assert (pNum != null && pNum.length != 0);
        m_numbers = pNum;
    }   // (int[])

    /** The numbers of the position; empty for {@link #NONE}.
     */
    private final int[] m_numbers;

}   // PositionNumber
