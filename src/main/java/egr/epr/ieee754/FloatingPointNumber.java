/*
 * Serves as the abstract base of the floating-point value types: subclasses supply arithmetic,
 * rounding, comparison, classification and conversions, while this class turns the digits they
 * report into text. Each formatter calls getDecimalDigits with a three-element array that comes
 * back holding the sign in kexp[0], the digit count in kexp[1] and the exponent of the leading
 * digit in kexp[2]; toString and toPlainString read a null digit array as a special value named by
 * the sentinel in kexp[2]. Locale symbols come from a concurrent map keyed by LocaleKey, fronted
 * by a volatile one-entry cache of the last locale used. round and the Number narrowing
 * conversions dispatch to the abstract per-mode methods.
 */
package egr.epr.ieee754;

import egr.epr.Checksum;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of the floating-point number values.
 *
 * @param <T> the class of this {@link FloatingPointNumber}
 */
public abstract class FloatingPointNumber<T extends FloatingPointNumber<T>>
    extends Number implements Comparable<T> {

    /*-[Private Static Serial Version UID Constant]------------------------------------------------------------------*/

    private static final long serialVersionUID = -7160957398323916715L;

    /*-[Private Static Inner Classes]--------------------------------------------------------------------------------*/

    private static final class LocaleKey {
        /**
         * Captures a locale's language, country, variant, script and extensions as plain values,
         * so keys built from equal components match in the map.
         */
        private final String m_language;
        private final String m_country;
        private final String m_variant;
        private final String m_script;
        private final List<Object> m_extension;
        /**
         * The all-empty key is preloaded in the static initializer with the fixed symbols of the
         * no-argument DecimalFormatData.
         */
        LocaleKey() {
            m_language = "";
            m_country = "";
            m_variant = "";
            m_script = "";
            m_extension = Collections.emptyList();
        }
        LocaleKey( Locale locale ) {
            m_language = locale.getLanguage();
            m_country = locale.getCountry();
            m_variant = locale.getVariant();
            m_script = locale.getScript();
            m_extension = getExtension(locale);
        }
        @Override
        public boolean equals( Object o ) {
            if (!(o instanceof LocaleKey)) return false;
            LocaleKey key = (LocaleKey)o;
            return m_language.equals(key.m_language) && m_country.equals(key.m_country) && m_variant.equals(
                key.m_variant) && m_script.equals(key.m_script) && m_extension.equals(key.m_extension);
        }
        @Override
        public int hashCode() {
            // Combines the same five fields equals compares, so equal keys hash alike.
            int hash = 3;
            hash = 11*hash + m_language.hashCode();
            hash = 11*hash + m_country.hashCode();
            hash = 11*hash + m_variant.hashCode();
            hash = 11*hash + m_script.hashCode();
            hash = 11*hash + m_extension.hashCode();
            return hash;
        }
        /**
         * Sorts the extension keys and interleaves each key with its value, so locales with the
         * same extensions give equal lists whatever order the key set yields. A locale without
         * extensions gets the shared empty list.
         */
        private static List<Object> getExtension( Locale locale ) {
            Set<Character> extensionKeys = locale.getExtensionKeys();
            int size = extensionKeys.size();
            if (size == 0) return Collections.emptyList();
            Character[] characters = extensionKeys.toArray(new Character[size]);
            Arrays.sort(characters);
            List<Object> list = new ArrayList<>(size << 1);
            for (Character character : characters) {
                list.add(character);
                list.add(locale.getExtension(character));
            }
            return list;
        }
    }

    /**
     * Holds the characters and strings the locale formatter needs; a groupSeparator of '\0' or a
     * groupingSize of 0 turns grouping off in formatFiniteNonZero.
     */
    private static final class DecimalFormatData {
        final char minusSign;
        final char decimalSeparator;
        final char groupSeparator;
        final int groupingSize;
        final String Infinity;
        final String NaN;
        /**
         * Fallback symbols: minus '-', point '.', and no grouping.
         */
        DecimalFormatData() {
            minusSign = '-';
            decimalSeparator = '.';
            groupSeparator = '\0';
            groupingSize = 0;
            Infinity = "Infinity";
            NaN = "NaN";
        }
        DecimalFormatData( Locale locale ) {
            DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
            minusSign = symbols.getMinusSign();
            decimalSeparator = symbols.getDecimalSeparator();
            groupSeparator = symbols.getGroupingSeparator();
            Infinity = symbols.getInfinity();
            NaN = fixNaN(symbols.getNaN());
            // A grouping size is taken only when the locale's NumberFormat is a DecimalFormat with
            // grouping switched on; otherwise 0 disables grouping.
            groupingSize = (NumberFormat.getInstance(locale) instanceof DecimalFormat df)
                               ? (df.isGroupingUsed()
                                      ? df.getGroupingSize()
                                      : 0)
                               : 0;
        }
        /**
         * Replaces a NaN symbol that is the Unicode replacement character U+FFFD with the text
         * "NaN".
         */
        private static String fixNaN( String NaN ) {
            return NaN.equals("\uFFFD") ? "NaN" : NaN;
        }
    }

    /**
     * Pairs a locale with its data in one immutable object, so a single volatile write publishes
     * both together and a reader never sees the locale of one entry with the data of another.
     */
    private static final class LastDecimalFormatData {
        private final Locale m_locale;
        private final DecimalFormatData m_data;
        LastDecimalFormatData( Locale locale, DecimalFormatData data ) {
            super();
            m_locale = locale;
            m_data = data;
        }
        Locale getLocale() { return m_locale; }
        DecimalFormatData getData() { return m_data; }
    }

    /*-[Private Static Immutable Constants]--------------------------------------------------------------------------*/

    private static final ConcurrentHashMap<LocaleKey,DecimalFormatData> s_decFmtData;

    /*-[Private Static Mutable Variables]----------------------------------------------------------------------------*/

    private static volatile LastDecimalFormatData s_lastDecFmtData;

    /*-[Protected Static Immutable Constants]------------------------------------------------------------------------*/

    protected static final int ZERO_EXP = Integer.MIN_VALUE;

    /**
     * These sentinels sit at the extremes of the int range; isInfOrNaNExp and isSpecialExponent
     * rely on their exact values.
     */
    protected static final int INF_EXP = Integer.MAX_VALUE - 1;

    protected static final int NAN_EXP = Integer.MAX_VALUE;

    /*-[Public Static Class Initialization]--------------------------------------------------------------------------*/

    static {
        s_decFmtData = new ConcurrentHashMap<>();
        s_decFmtData.put(new LocaleKey(),new DecimalFormatData());
    }

    /*-[Protected Constructor]---------------------------------------------------------------------------------------*/

    protected FloatingPointNumber() {
        super();
    }

    /*-[Public Abstract Methods]-------------------------------------------------------------------------------------*/

    @Override
    public abstract boolean equals( Object o );

    @Override
    public abstract int hashCode();

    @Override
    public abstract int compareTo( T another );

    /**
     * Produces scientific notation when the leading-digit exponent is below -3 or at least 7, or,
     * for radix 10, when it reaches the digit count; otherwise positional. Radix 2 always shows a
     * digit after the point, while radix 10 leaves a bare point when no fraction digits remain.
     * For example, digits 12 with exponent 3 give "1.2E3" in radix 10 but "1200.0" in radix 2.
     */
    @Override
    public final String toString() {
        int[] kexp = new int[3];
        byte[] digits = getDecimalDigits(kexp);
        int exp = kexp[2];
        final int sgn = kexp[0];

        if (digits==null)
            return switch (exp) {
                // Zero keeps its sign; a non-positive sign yields "-0.0".
                case FloatingPointNumber.ZERO_EXP -> ((sgn>0) ? "0.0" : "-0.0");
                case FloatingPointNumber.INF_EXP  -> ((sgn>0) ? "Infinity" : "-Infinity");
                case FloatingPointNumber.NAN_EXP  -> "NaN";
                default -> throw new AssertionError();
            };
    
        final int radix = radix();
        final int n = kexp[1];
        // n+10 leaves room beside the n digits for the sign, point, 'E', exponent sign and up to
        // five exponent digits.
        char[] a = new char[n+10];  // Avoid a resize
        int i = 0;   // Index into a
        int ix = 0;  // Index into digits

        if (sgn<0)  a[i++]='-';

        if ((exp<-3)||(exp>=7)||(radix==10 && exp>=n))
        {
            // Scientific notation
            a[i++] = (char)('0' + digits[ix++]);
            a[i++]='.';

            if (ix==n)  {
                if (radix==2) a[i++]='0';
            }
            else
                do {
                    a[i++] = (char)('0' + digits[ix++]);
                }
                while(ix<n);
            i=formatExponent(a,i,'E',exp,1);
        }
        else if (exp>=0)
        {
            do {
                a[i++] = (char)('0' + digits[ix++]);
            }
            while (--exp>=0 && ix<n);
            // When digits run out before the point, zeros fill the remaining integer places:
            // digits 12 with exponent 4 in radix 2 print "12000".
            for(;exp>=0;--exp) a[i++]='0';

            a[i++]='.';

            if (ix==n)  {
                if (radix==2) a[i++]='0';
            }
            else
                do {
                    a[i++] = (char)('0' + digits[ix++]);
                }
                while(ix<n);
        }
        else
        {
            a[i++]='0';
            a[i++]='.';
            // For exponent -3, exp starts at -2, so two zeros follow "0." and digit 5 yields
            // "0.005".
            for(exp++;exp<0;exp++) a[i++]='0';
            while(ix<n) a[i++]=(char)('0'+digits[ix++]);
        }

        return new String(a,0,i);
    }

    /**
     * Always positional, never scientific. Slot 0 of the buffer is reserved for the sign, so the
     * string starts at index 0 or 1 depending on sgn.
     */
    public final String toPlainString() {
        final int[] kexp = new int[3];
        final byte[] digits = getDecimalDigits(kexp);
        int exp = kexp[2];
        final int sgn = kexp[0];

        if (digits==null) {
            return switch (exp) {
                case ZERO_EXP -> ((sgn>0) ? "0.0" : "-0.0");
                case INF_EXP  -> ((sgn>0) ? "Infinity" : "-Infinity");
                case NAN_EXP  -> "NaN";
                default -> throw new AssertionError();
            };
        }

        final int radix = radix();
        final int n = kexp[1];
        char[] a;
        int i = 1;   // Index into a;  one more for sign
        int ix = 0;  // Index into digits

        if (exp>=0) {
            // A single zero digit with a positive exponent prints as one zero, not as a run of
            // zeros.
            if (n==1 && digits[0]==0) exp=0;         // Make 0.0

            // exp+4 covers the sign, exp+1 integer digits, the point and a radix-2 trailing '0';
            // n+3 covers the sign, n digits, the point and that '0'.
            a = new char[(exp>=n)?(exp+4):(n+3)];

            do {
                a[i++] = (char)('0' + digits[ix++]);
            } while (--exp >= 0 && ix<n);

            for(;exp>=0;--exp) a[i++] = '0';

            a[i++] = '.';

            if (ix==n) {
                if (radix==2) a[i++]='0';
            }
            else
                do {
                    a[i++] = (char)('0' + digits[ix++]);
                }
                while (ix<n);
        }
        else {
            // Sign, "0.", -exp-1 leading zeros and n digits add up to n-exp+2.
            a = new char[(n-exp+2)];

            a[i++] = '0';
            a[i++] = '.';

            for(++exp; exp<0; ++exp) a[i++] = '0';

            while(ix<n) a[i++] = (char)('0'+digits[ix++]);
        }

        int si = 1;

        if (sgn<0) a[--si] = '-';

        return new String(a,si,i-si);
    }

    /**
     * Formats with the locale's symbols and grouping. A negative fracDgts prints every significant
     * digit; otherwise the value is rounded half to even to exactly fracDgts fraction digits. NaN
     * returns the locale's NaN text with no sign, while zero and infinity keep the minus sign.
     */
    public final String toString( Locale locale, int fracDgts ) {
        DecimalFormatData fmtData = getDecimalFormatData(locale);
        final int[] kexp = new int[3];
        final byte[] digits = getDecimalDigits(kexp);
        final int exp = kexp[2];

        if (exp==NAN_EXP)
            return fmtData.NaN;

        StringBuilder sb = new StringBuilder();

        if (kexp[0]<0)
            sb.append(fmtData.minusSign);

        // A single zero digit is rerouted to formatZero.
        if (kexp[1]==1 && digits[0]==0)
            kexp[2]=ZERO_EXP;

        switch (kexp[2]) {
            case ZERO_EXP -> formatZero(fmtData,sb,fracDgts);
            case INF_EXP  -> sb.append(fmtData.Infinity);
            case NAN_EXP  -> throw new AssertionError();
            default       -> formatFiniteNonZero(fmtData,sb,fracDgts,digits,kexp);
        };

        return sb.toString();
    }

    @Override
    public final int intValue() {
        return intValueDown();
    }

    @Override
    public final long longValue() {
        return longValueDown();
    }

    @Override
    public abstract float floatValue();

    @Override
    public abstract double doubleValue();

    /**
     * Goes through doubleValue, so the result carries at most double precision.
     */
    public Binary64 binary64Value() {
        return new Binary64(doubleValue());
    }

    public abstract Binary128 binary128Value();

    public abstract Decimal64 decimal64Value();

    public abstract Decimal128 decimal128Value();

    public abstract BigDecimal bigDecimalValue();

    public abstract Number fmtValue();

    public abstract FloatingPointTraits<T> traits();

    public final T round( RoundingMode mode ) {
        return _round(mode);
    }

    public abstract T roundHalfEven();

    public abstract T roundHalfUp();

    public abstract T roundHalfDown();

    /**
     * A negative value moves toward negative infinity with roundFloor, any other toward positive
     * infinity with roundCeiling, so the result moves away from zero.
     */
    public final T roundUp() {
        return (isSignMinus()) ? roundFloor() :roundCeiling();
    }

    public abstract T roundDown();

    public abstract T roundCeiling();

    public abstract T roundFloor();

    public abstract T nextDown();

    public abstract T nextUp();

    public abstract T remainder( T divisor );

    public abstract T modulo( T y );

    public abstract T minNum( T y);

    public abstract T maxNum( T y );

    public abstract T minNumMag( T y);

    public abstract T maxNumMag( T y );

    /**
     * Computes x*(radix**n)
     * @param n the power applied to the radix
     * @return x*(radix**n)
     */
    public abstract T scaleB( int n );

    public abstract int logB();

    public abstract T add( T y );

    public abstract T subtract( T y );

    public abstract T multiply( T y );

    public abstract T divide( T y );

    public abstract T squareRoot();

    public abstract T fusedMultiplyAdd( T y, T z );

    public abstract int intValue( RoundingMode mode );

    public abstract int intValueHalfEven();

    public abstract int intValueHalfUp();

    public abstract int intValueDown();

    public abstract int intValueCeiling();

    public abstract int intValueFloor();

    public abstract long longValue( RoundingMode mode );

    public abstract long longValueHalfEven();

    public abstract long longValueHalfUp();

    public abstract long longValueDown();

    public abstract long longValueCeiling();

    public abstract long longValueFloor();

    public abstract byte[] getDecimalDigits( int[] kexp );

    public abstract T negate();

    public abstract T abs();

    public abstract T copySign( T x );

    public abstract Relation compare( T b );

    public abstract boolean isEqual( T y );

    public abstract boolean isNotEqual( T y );

    public abstract boolean isGreater( T y );

    public abstract boolean isNotGreater( T y );

    public abstract boolean isGreaterEqual( T y );

    public abstract boolean isLessUnordered( T y );

    public abstract boolean isLess( T y );

    public abstract boolean isNotLess( T y );

    public abstract boolean isLessEqual( T y );

    public abstract boolean isGreaterUnordered( T y );

    public abstract boolean isUnordered( T y );

    public abstract boolean isOrdered( T y );

    public abstract FPClass fpClass();

    public abstract boolean isSignMinus();

    public abstract boolean isZero();

    public abstract boolean isSubnormal();

    public abstract boolean isNormal();

    public abstract boolean isFinite();

    public abstract boolean isInfinite();

    public abstract boolean isNaN();

    public abstract boolean isCanonical();

    public abstract int radix();

    public abstract boolean totalOrder( T y );

    public abstract boolean totalOrderMag( T y );

    public abstract void update( Checksum checksum );

    public abstract void update( MessageDigest digest );

    /*-[Protected Static Methods]------------------------------------------------------------------------------------*/

    protected static boolean isInfOrNaNExp( int exp ) {
        // True for INF_EXP and NAN_EXP, the two largest int values.
        return exp >= (Integer.MAX_VALUE - 1);
    }

    /**
     * @return true if {@code exp} is {@code ZERO_EXP}, {@code INF_EXP} or {@code NAN_EXP}
     */
    protected static boolean isSpecialExponent( int exp ) {
        // Adding 2 wraps INF_EXP to Integer.MIN_VALUE and NAN_EXP to MIN_VALUE+1, while ZERO_EXP
        // becomes MIN_VALUE+2, which equals the bound -(MAX_VALUE-1). Every other exponent lands
        // above the bound.
        return (exp+2<=(-(Integer.MAX_VALUE - 1)));  // relies on int overflow for INF_EXP and NAN_EXP
    }

    /**
     * Appends eIndicator, a '-' for negative exponents and the digits of |exp|, left-padded with
     * zeros to at least min digits, and returns the next free index. For example, exp -7 with min
     * 2 writes "E-07".
     */
    protected static int formatExponent( char[] buf, int i, char eIndicator, int exp, int min ) {
        buf[i++] = eIndicator;

        if (exp<0) {buf[i++]='-';exp=-exp;}

        final char[] tail=new char[5];
        int tix=0;
        int q;

        do {
            // The multiply and unsigned shift replace division by 10 for the exponents printed
            // here: 123*52429 is 6448767, and shifting right by 19 gives 12. Digits collect least
            // significant first in tail and are copied out in reverse.
            q = (exp*52429)>>>19;  // exp/10
            tail[tix++] = (char)('0'+(exp-((q<<3)+(q<<1)))); // exp-10*q
            exp = q;
        } while(exp!=0);

        for(q=tix;q<min;++q) buf[i++]='0';
        while(tix!=0) buf[i++]=tail[--tix];

        return i;
    }

    /**
     * UNNECESSARY is the only mode that reaches the default branch and is rejected.
     */
    private T _round( RoundingMode mode ) {
        return switch (mode) {
            case UP -> roundUp();
            case DOWN -> roundDown();
            case CEILING -> roundCeiling();
            case FLOOR -> roundFloor();
            case HALF_UP -> roundHalfUp();
            case HALF_EVEN -> roundHalfEven();
            case HALF_DOWN -> roundHalfDown();
            default -> throw new IllegalArgumentException(
                "mode: rounding mode not supported: " + mode);
        };
    }

    /*-[Private Static Methods]--------------------------------------------------------------------------------------*/

    private static DecimalFormatData getDecimalFormatData( Locale locale ) {
        // Checks the one-entry cache first with Locale.equals. On a miss it builds a LocaleKey and
        // looks it up; on a map miss it creates the data and uses putIfAbsent, so racing threads
        // all return the instance that won. The cache is then replaced with the pair just
        // resolved.
        Objects.requireNonNull(locale);
        LastDecimalFormatData lastDecFmtData = s_lastDecFmtData;
        if ((lastDecFmtData != null) && lastDecFmtData.getLocale().equals(locale))
            return lastDecFmtData.getData();
        LocaleKey key = new LocaleKey(locale);
        DecimalFormatData fmtData = s_decFmtData.get(key);
        if (fmtData == null) {
            fmtData = new DecimalFormatData(locale);
            DecimalFormatData old = s_decFmtData.putIfAbsent(key,fmtData);
            if (old != null) fmtData = old;
        }
        s_lastDecFmtData = new LastDecimalFormatData(locale,fmtData);
        return fmtData;
    }

    /**
     * A negative fracDgts counts as 1, giving "0" plus the locale separator and one zero; 0 gives
     * just "0"; 3 gives three zeros after the separator.
     */
    private static void formatZero( DecimalFormatData fmtData, StringBuilder sb, int fracDgts ) {
        sb.append('0');
        if (fracDgts<0)
            fracDgts = 1;
        if (fracDgts>0) {
            sb.append(fmtData.decimalSeparator);
            for (int i = 0; i<fracDgts; ++i)
                sb.append('0');
        }
    }

    /**
     * exp counts integer digits and can be zero or negative for values below 1, and positions
     * below 0 or at or past ie print as '0'. A rounding carry that runs through every digit turns
     * them into a leading 1 with one more integer digit, so digits 995 with exponent 0 and
     * fracDgts 1 become "10.0". The carry changes the passed digits array in place.
     */
    private static void formatFiniteNonZero(
        DecimalFormatData fmtData, StringBuilder sb, int fracDgts, byte[] digits,
        int[] kexp ) {
        assert digits[0]!=0;
        int ie, // The last index + 1 of digits to format
            rd, // The last digit index + 1 to output
            io,
            i,
            ig,
            exp = kexp[2]+1; // Number of integer digits
        // Get ie: skip trailing zero digits
        for (ie = kexp[1]; digits[ie-1]==0; --ie) ;
        if (fracDgts<0)   // all significant digits
            rd = Math.max(exp,ie);
        else  // fracDgts>=0
        {
            rd = exp+fracDgts;
            // When the rounding position lies left of the first digit, setting ie to 0 prints only
            // zeros: digit 4 with exponent -4 and fracDgts 2 gives "0.00".
            if (rd<0)
                ie = 0;
            else if (rd<ie) {
                byte db = digits[rd];
                boolean up;

                if (db<5)                      // 5 is mid-point
                    up = false;
                else if (db>5)
                    up = true;
                else                        // round half to even, unless more digits follow
                    up = ((((rd>0) ? digits[rd-1] : 0)&1)!=0) || (rd+1<ie);
                ie = rd;
                if (up) {
                    // Each digit that overflows to 10 is dropped from the end by lowering ie,
                    // which leaves it printed as '0'.
                    for (; ie>0 && ++digits[ie-1]==10; --ie) ;  // 10 is overflow
                    if (ie==0) {
                        digits[ie++] = 1;
                        ++exp;  // one more integer digit
                        ++rd;
                    }
                }
            }
        }
        // io is the index of the first digit to output; negative for leading zeros
        io = Math.min(exp-1, 0);
        // Grouping is off when the size is 0 or the separator is '\0'; otherwise ig is the length
        // of the first group, so 7 integer digits with size 3 print as 1,234,567. Output starts at
        // index min(exp-1,0), which gives exactly one leading '0' for values below 1.
        if (fmtData.groupingSize==0 || fmtData.groupSeparator==0)
            ig = Integer.MAX_VALUE;        // Never reaches 0, so no grouping
        else if ((ig = ((exp-io)%fmtData.groupingSize))==0)
            ig = fmtData.groupingSize;
        i = io;
        do {
            sb.append((i<0||i>=ie)
                          ? '0'
                          : (char)('0'+digits[i]));
            ++i;
            // Once all integer digits are out, the fraction digits up to rd follow the separator;
            // with none to print, the separator is omitted.
            if (i==exp) {
                if (i<rd) {
                    // Append '.' and digits after it.
                    sb.append(fmtData.decimalSeparator);
                    do {
                        sb.append((i<0||i>=ie)
                                      ? '0'
                                      : (char)('0'+digits[i]));
                        ++i;
                    } while (i<rd);
                }
                break; // Done with digits
            }
            // ig counts the digits left in the current group; separators fall only between integer
            // digits, because the loop breaks at the point first.
            if (--ig==0) {
                sb.append(fmtData.groupSeparator);
                ig = fmtData.groupingSize;
            }
        } while (true);
    }
}
