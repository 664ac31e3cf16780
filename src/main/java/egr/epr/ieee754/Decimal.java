/*
 * Provides the shared base for decimal floating-point values. It fixes the radix at 10 and routes
 * the one-argument checksum and digest updates to the two-argument forms with 0. Its
 * package-private static helpers work on significands held either in a long or in an int array
 * handled by MPU: a table of powers of ten, digit extraction, a floor base-10 logarithm, and
 * scaling by 10^e, where scaling down rounds half to even.
 */
package egr.epr.ieee754;

import egr.epr.Checksum;

import java.security.MessageDigest;

/**
 * {@link FloatingPointNumber Floating-point number} value that uses decimal
 * significand and quantum (see IEEE 754).
 * 
 * @param <T> the class of this {@link FloatingPointNumber}
 */
public abstract class Decimal<T extends Decimal<T>>
    extends FloatingPointNumber<T> {

    private static final long serialVersionUID = 183714508793700684L;

    protected static final int SIGN_BIT = Byte.MIN_VALUE;      // -128

    protected static final int NC_BIT = 1;  // 0x0000_0001

    protected static final int INF_BIT = 1 << 1;

    protected static final int NAN_BIT = 1 << 2;

    protected static final int SPECIAL_MASK = NC_BIT | INF_BIT | NAN_BIT;

    /*-[Protected Constructor]---------------------------------------------------------------------------------------*/

    protected Decimal() {
        super();
    }

    /*-[Public Methods]----------------------------------------------------------------------------------------------*/

    @Override
    public int radix() {
        return 10;
    }

    @Override
    public final void update( Checksum checksum ) {
        update(checksum,0);
    }

    @Override
    public final void update( MessageDigest digest ) { update(digest,0); }

    public abstract void update( Checksum checksum, int x0 );

    public abstract void update( MessageDigest digest, int x0 );

    public abstract boolean sameQuantum( T y );

    public abstract int quantexp();

    public abstract T quantize( T y );

    public abstract T normalize( int x0 );

    /**
     * Holds 10^0 through 10^18, the 19 powers of ten that fit in a long, so any exponent used to
     * index it must lie in 0..18.
     */
    static final long[] s_pow10 = {
        1L, 10L, 100L, 1_000L, 10_000L, 100_000L, 1_000_000L, 10_000_000L,
        100_000_000L, 1_000_000_000L, 10_000_000_000L, 100_000_000_000L,
        1_000_000_000_000L, 10_000_000_000_000L, 100_000_000_000_000L,
        1_000_000_000_000_000L, 10_000_000_000_000_000L, 100_000_000_000_000_000L,
        1_000_000_000_000_000_000L
    };

    /**
     * Writes the decimal digits of num into digits0 from index last downward, least significant
     * first, and returns the index just below the last digit written. For num 47 and last 5 it
     * stores 7 at 5 and 4 at 4 and returns 3; for num 0 it writes nothing and returns last.
     */
    static int produceDigits( byte[] digits0, int last, int num )
    {
        int r;

        while(num != 0) {
            r = num/10;

            // (r<<3)+(r<<1) is 10*r, so this stores num mod 10 without a multiply.
            digits0[last--] = (byte)(num - (r << 3) - (r << 1));
            num = r;
        }

        return last;
    }

    /**
     * Returns floor(log10(num)), or -1 when num is 0, starting from the index of the highest set
     * bit.
     */
    static int ilog10( long num ) {
        assert ( num >= 0L);

        final int nlz = Long.numberOfLeadingZeros(num);
        int ix = (Long.SIZE - 1) - nlz;

        if (ix<0) return -1;  // num is 0L

        ix = MPU.log10est(ix);

        // A negative estimate may be one too high; check against the power of ten
        if (ix<0) {
            ix = -ix;
            if (num<Decimal.s_pow10[ix])
                --ix;
        }

        return ix;
    }

    /**
     * Multiplies by 10^e for positive e and divides for negative e, truncating, so scale(12345,-2)
     * is 123.
     */
    static long scale( long num, int e) {  // num*(10**e)
        if (e==0)  return num;

        if (e<0)  return num/s_pow10[-e];
        else if (e==1)  return (num << 3) + (num << 1);  // 8*num + 2*num
        else    return num*s_pow10[e];
    }

    static long scaleUp(long num, int e )  // Scale up
    {
        assert (e>0);
        if (e==1)  return (num << 3) + (num << 1);  // 8*num + 2*num
        else    return num*s_pow10[e];          // num*(10**e)
    }

    /**
     * Multiplies the array value by 10^e in place. Exponents up to 9 use a single int multiplier,
     * since 10^9 fits in an int; larger ones build 10^e with MPU.pow10.
     */
    static void  scaleUp(int x[], int e )  // Scale up
    {
        assert (e>0);
        if (e<=2) {
            if (e<2)  MPU.multiplyBy10(x);
            else       MPU.multiplyBy100(x);
        }
        else if (e<=9) {
            MPU.multiply(x,(int)Decimal.s_pow10[e]);
        }
        else {
            final int[] p = MPU.pow10(e);
            final int[] z= new int[x.length+p.length];

            MPU.multiply(z,x,p);
            // Only the first four elements of the wider product are copied back into x.
            System.arraycopy(z,0,x,0,4);
        }
    }

    /**
     * Divides by 10^e and rounds the quotient half to even. With e=2, num 250 gives q 2 and
     * remainder 50; doubled, that equals 100, and q is even, so the result stays 2. Num 350 gives
     * 4.
     */
    static long scaleDown(long num, int e )  // Scale down e exponent (e>0)
    {
        assert (e>0);
        if (e==1) {
            final long q = num/10L;
            final int qh = (int)q;
            final int x = (int)num - ((qh << 3) + (qh << 1)); // num%10
            final boolean b = (x>5)||(x==5)&&((qh&1)!=0);

            return ( b ? q+1         // round up
                : q );           // no need to round
        }
        else {
            final long x = Decimal.s_pow10[e];
            final long q = num/x;
            // Doubling the remainder lets it be compared against 10^e instead of 10^e/2.
            final long ux = (num-q*x) << 1;
            final boolean b = (ux>x)||(ux==x)&&((q&1L)!=0);

            return (b ?  q+1L         // round up
                : q);           // no need to round
        }
    }

    /**
     * Divides the array value by 10^e in place and rounds half to even, the same rule as the long
     * version.
     */
    static void scaleDown(int x[], int e )   // Scale down 10^e
    {
        assert (e>0);

        final int cmp;

        if (e==1)     cmp = MPU.divideBy10(x) - 5;
        else {
            final int[] p = MPU.pow10(e);
            final int[] z= new int[p.length+1];

            MPU.divide(x,z,x,p);
            // z holds the remainder; shifting it left doubles it, so comparing with p tests it
            // against half of 10^e.
            MPU.shiftLeft(z);

            cmp = MPU.compare(z,p);
        }

        // Rounds up when past halfway, or exactly halfway with the low bit of the quotient set,
        // that is, odd.
        if ((cmp>0)||((cmp==0) && (MPU.testBit(x,0))))
            MPU.increment(x);
    }
}
