/*
 * Deserializes the character class table, case conversion tables and combining class table once
 * from a bundled resource when the class is first used. getCharClass resolves a code point through
 * a direct table for low code points and a paged two-level table above them. Every public
 * predicate masks that one value, using either the major class, the full general category or a
 * property bit. The case and combining class tables are handed to package code through accessors.
 */
package egr.epr.unicode;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.UncheckedIOException;

/**
 * Unicode character properties, case conversion and combining class data, read from the resource
 * {@code UCD.data} beside this class, which {@link Generator} writes from the Unicode Character
 * Database.
 * <p>
 * A character class holds the general category in its {@link #UCC_MASK} bits, the properties in
 * its {@link #UCP_PROP_MASK} bits and the word break property in its {@link #WBP_MASK} bits.
 */
public final class UCD extends UCDConstants {
    /**
     * Each field is final and set exactly once in the static initializer, where the read order
     * must match the order in the resource.
     */
    private static final CharClassData s_charClasses;
    private static final CaseConvData s_upperCase;
    private static final CaseConvData s_lowerCase;
    private static final CaseConvData s_caseFold;
    private static final CombClassData s_combClasses;

    static {
        // The objects are read in the order Generator writes them.
        try (InputStream in = UCD.class.getResourceAsStream("UCD.data")) {
            if (in == null)
                throw new IOException("UCD.data not found");
            try (ObjectInputStream ois = new ObjectInputStream(in)) {
                s_charClasses = (CharClassData) ois.readObject();
                s_upperCase = (CaseConvData) ois.readObject();
                s_lowerCase = (CaseConvData) ois.readObject();
                // The read still advances the stream; without it, the title case object would be
                // cast as the case fold data.
                ois.readObject(); // title case data: no caller
                s_caseFold = (CaseConvData) ois.readObject();
                s_combClasses = (CombClassData) ois.readObject();
            }
        } catch (IOException e) {
            // An exception thrown here fails class initialization, so the first use of UCD throws
            // ExceptionInInitializerError and later uses throw NoClassDefFoundError.
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private UCD() { }

    /**
     * Returns the character class of a code point; {@link #UCC_OTHER_NOT_ASSIGNED} outside the
     * code space.
     *
     * @param cp code point
     * @return character class
     */
    public static int getCharClass(int cp) {
        return CHAR_CLASS(cp);
    }

    static int CHAR_CLASS(int cp) {
        CharClassData d = s_charClasses;
        // Negative values and values past the last code point are reported as unassigned rather
        // than indexing out of bounds.
        if (cp < 0 || cp > Character.MAX_CODE_POINT)
            return UCC_OTHER_NOT_ASSIGNED;
        // Code points below the direct table's length have one entry each.
        if (cp < d.direct.length)
            return d.direct[cp];
        // Pages after the direct part: a negative entry is a uniform page's value with the sign
        // bit set, any other the index of the page's own table.
        int entry = d.index[(cp >> CHAR_CLASS_PAGE_SHIFT) - (d.direct.length >> CHAR_CLASS_PAGE_SHIFT)];
        // The index starts at the first page after the direct part, hence the subtraction.
        // Clearing the sign bit of a uniform page's entry recovers its class value.
        return entry < 0 ? entry & Integer.MAX_VALUE : d.indirect[entry][cp & CHAR_CLASS_PAGE_MASK];
    }

    /**
     * Returns the canonical combining class of a code point.
     *
     * @param cp code point
     * @return combining class, 0 for none
     */
    static int COMBINING_CLASS(int cp) {
        return s_combClasses.getCombiningClass(cp);
    }

    static CaseConvData getToUpperCaseData() {
        return s_upperCase;
    }

    static CaseConvData getToLowerCaseData() {
        return s_lowerCase;
    }

    static CaseConvData getCaseFoldData() {
        return s_caseFold;
    }

    private static int category(int cp) {
        // UCC_CLASS_MASK keeps only the major class such as letter or number, while UCC_MASK keeps
        // the full general category.
        return CHAR_CLASS(cp) & UCC_CLASS_MASK;
    }

    /** White_Space property. */
    public static boolean isWhiteSpace(int cp) {
        return (CHAR_CLASS(cp) & UCP_WHITE_SPACE) != 0;
    }

    /** Uppercase property. */
    public static boolean isUpper(int cp) {
        return (CHAR_CLASS(cp) & UCP_UPPERCASE) != 0;
    }

    /** ID_Start property. */
    public static boolean isIDStart(int cp) {
        return (CHAR_CLASS(cp) & UCP_ID_START) != 0;
    }

    /** ID_Continue property. */
    public static boolean isIDContinue(int cp) {
        return (CHAR_CLASS(cp) & UCP_ID_CONTINUE) != 0;
    }

    /**
     * Whether a code point is ignored within identifiers: a format character, or a control
     * character that is no white space.
     */
    public static boolean isIDIgnorable(int cp) {
        int cls = CHAR_CLASS(cp);
        int gc = cls & UCC_MASK;
        // && binds tighter than ||, so format characters always count, and control characters
        // count only without White_Space.
        return gc == UCC_OTHER_FORMAT || gc == UCC_OTHER_CONTROL && (cls & UCP_WHITE_SPACE) == 0;
    }

    /** General category L. */
    public static boolean isLetter(int cp) {
        return category(cp) == UCC_LETTER;
    }

    /** General category L or N. */
    public static boolean isLetterOrNumber(int cp) {
        int c = category(cp);
        return c == UCC_LETTER || c == UCC_NUMBER;
    }

    /** General category L or Nd. */
    public static boolean isLetterOrDecimalDigit(int cp) {
        int cls = CHAR_CLASS(cp);
        // Letters are matched by major class, but digits only by the full category Nd, so other
        // number categories are excluded.
        return (cls & UCC_CLASS_MASK) == UCC_LETTER || (cls & UCC_MASK) == UCC_NUMBER_DECIMAL_DIGIT;
    }

    /** General category P. */
    public static boolean isPunctuation(int cp) {
        return category(cp) == UCC_PUNCTUATION;
    }

    /** General category Z. */
    public static boolean isSeparator(int cp) {
        return category(cp) == UCC_SEPARATOR;
    }

    /** General category Cc. */
    public static boolean isControl(int cp) {
        return (CHAR_CLASS(cp) & UCC_MASK) == UCC_OTHER_CONTROL;
    }

    /** Any general category but Cn. */
    public static boolean isDefined(int cp) {
        // Out-of-range code points map to unassigned, so they are reported as undefined.
        return (CHAR_CLASS(cp) & UCC_MASK) != UCC_OTHER_NOT_ASSIGNED;
    }

    /** Graphic characters: general categories L, M, N, P, S and Zs. */
    public static boolean isGraphical(int cp) {
        int cls = CHAR_CLASS(cp);
        int c = cls & UCC_CLASS_MASK;
        // Space separators are checked by full category, so line and paragraph separators are not
        // graphical.
        return c == UCC_LETTER || c == UCC_MARK || c == UCC_NUMBER || c == UCC_PUNCTUATION ||
               c == UCC_SYMBOL || (cls & UCC_MASK) == UCC_SEPARATOR_SPACE;
    }
}
