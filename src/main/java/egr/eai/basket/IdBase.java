package egr.eai.basket;

import egr.epr.Checksum;
import egr.generic.CType;
import egr.generic.Digest;
import egr.generic.NullArgumentException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.security.MessageDigest;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.UUID;

/**
 * Abstract UUID class
 */
abstract public class IdBase implements Serializable 
{

    // Class constructors

    /**
     * Constructor
     *
     * <p/> Creates a nil id.
     */
    protected IdBase()
    {
        // All-zero bits are the nil id that isNull() reports.
        m_hiBits = m_loBits = 0L;
    }

    /**
     * Constructor
     *
     * @param hi Hi bits
     * @param lo Lo bits
     */
    protected IdBase(final long hi, final long lo)
    {
        m_hiBits = hi;
        m_loBits = lo;
    }

    /**
     * Constructor
     *
     * @param id Id
     * @throws NullArgumentException if {@code id == null}
     */
    protected IdBase(final UUID id)
    {
        if (id == null)
            throw new NullArgumentException("id");
        m_hiBits = id.getMostSignificantBits();
        m_loBits = id.getLeastSignificantBits();
    }

    /**
     * Constructor
     *
     * @param idStr Id string
     * @throws NullArgumentException if {@code idStr == null}
     * @throws IllegalArgumentException if {@code idStr} does not represent a valid uuid
     */
    protected IdBase(final String idStr) 
            throws IllegalArgumentException
    {
        if (idStr == null)
            throw new NullArgumentException("idStr");        
        
        // Accepts only the 8-4-4-4-12 hex form, in any letter case, with optional ASCII spaces
        // before and after. Anything else throws IllegalArgumentException.
        CharacterIterator i = new StringCharacterIterator(idStr);        
        char c = i.current();
        
        // Skip Leading Empty Chars
        while (CType.isAsciiSpace(c))
            c = i.next();

        // Parse The 5 Groups
        int
            timeLow = 0,
            timeMid = 0,
            timeHi = 0,
            clockSeq = 0;
        long nodeLo = 0;
        // digit collects the hex group being read. An int holds at most 8 hex digits, so the
        // 12-digit node group is split below.
        int digit = 0;
        
        // Parse Charaters Groupwise
        for (int j=0; j<36; ++j) 
        {
            // Positions 8, 13, 18 and 23 must hold dashes, and each one closes the group read so
            // far. Past the end of a short string the iterator yields CharacterIterator.DONE,
            // which fails the hex check.
            switch (j) 
            {
                case 8:
                    checkDash(idStr, c);
                    timeLow = digit;
                    digit = 0;
                    break;
                case 13:
                    checkDash(idStr, c);
                    timeMid = digit;
                    digit = 0;
                    break;
                case 18:
                    checkDash(idStr, c);
                    timeHi = digit;
                    digit = 0;
                    break;
                case 23:
                    checkDash(idStr, c);
                    clockSeq = digit;
                    digit = 0;
                    break;
                // Position 30 splits the 12-digit node. Its first six digits move to bits 24..47,
                // e.g. "0123456789ab" gives 0x012345 << 24 = 0x012345000000.
                case 30:
                    nodeLo = (long)digit << 24;
                    digit = 0;
                    // No Break: Process Normal In Default, Then
                default:
                    // Case 30 falls through to here, so the character at that position is still
                    // parsed.
                    int d = digit << 4;
                    if (c >= '0' && c <= '9')
                        d += (c - '0');
                    else if (c >= 'A' && c <= 'F')
                        d += (c - 'A' + 10);
                    else if (c >= 'a' && c <= 'f')
                        d += (c - 'a' + 10);
                    else
                        throw new IllegalArgumentException("invalid UUID: " + idStr);
                    digit = d;
            }
            
            c = i.next();
        }
        // Adds the last six node digits, 0x6789ab in the example above.
        nodeLo = nodeLo | digit;
        
        // Skip Trailing Empty Chars
        while (CType.isAsciiSpace(c))
            c = i.next();
        
        // End Of String Expected
        if (c != CharacterIterator.DONE)
            throw new IllegalArgumentException("invalid UUID: " + idStr);
        
        // Assemble The 128 Bits Into Two Longs
        m_hiBits = ((long)timeLow << 32) | ((long)timeMid << 16) | timeHi;
        // clockSeq fills bits 48..63 and nodeLo bits 0..47, the layout toString reads back.
        m_loBits = (((long)clockSeq << 48)| nodeLo);
    }
    
    /**
     * Constructor
     *
     * @param data Serialization data
     */
    protected IdBase(final SD data)
    {
        m_hiBits = data.hiBits;
        m_loBits = data.loBits;
    }

    // Public Methods
    
    @Override
    final public String toString()
    {
        // Emits lowercase 8-4-4-4-12. The 12-digit node is written as 4 digits from the upper and
        // 8 from the lower 32 bits of m_loBits.
        char[] buf = new char[36];

        int offs = 0;
        offs = generateDigits(buf, offs, (int)(m_hiBits >>> 32), 8);
        buf[offs++] = '-';
        offs = generateDigits(buf, offs, (int)(m_hiBits >>> 16), 4);
        buf[offs++] = '-';
        offs = generateDigits(buf, offs, (int)(m_hiBits), 4);
        buf[offs++] = '-';
        offs = generateDigits(buf, offs, (int)(m_loBits >>> 48), 4);
        buf[offs++] = '-';
        offs = generateDigits(buf, offs, (int)(m_loBits >>> 32), 4);
        offs = generateDigits(buf, offs, (int)(m_loBits), 8);
        assert(offs == 36);

        return new String(buf);
    }

    @Override
    final public boolean equals(Object other) 
    {
        if (other == null)
            return false;

        // Simple Straight Forward Check, There No Hierarchie Implemented
        if (getClass() != other.getClass())
            return false;

        IdBase id = (IdBase)other;

        return m_hiBits == id.m_hiBits && m_loBits == id.m_loBits;
    }
    
    @Override
    final public int hashCode() 
    {
        // Folds all 128 bits into 32 with xor, so equal ids always give equal hashes.
        long hilo = m_hiBits ^ m_loBits;
        return ((int)(hilo >>> 32)) ^ (int)hilo;
    }

    /**
     * Get id
     * @return UUID
     */
    final public UUID getId()
    {
        // Builds a new UUID on each call from the two stored longs.
        return new UUID(m_hiBits, m_loBits);
    }

    /** 
     * Checks if the id is nil
     *
     * @return {@code true} if and only if the id is nil
     */
    final public boolean isNull()
    {
        return (m_hiBits | m_loBits) == 0L;
    }

    /**
     * Get Most Significant Bits
     *
     * @return Most significant bits
     */
    final public long getMostSignificantBits()
    {
        return m_hiBits;
    }

    /**
     * Get Least Significant Bits
     *
     * @return Least significant bits
     */
    final public long getLeastSignificantBits()
    {
        return m_loBits;
    }

    /**
     * Get bytes
     *
     * @return Byte array representation of the id
     */
    final public byte[] getBytes()
    {
        byte[] bytes = new byte[16];

        // Big-endian: bytes[0] is the top byte of m_hiBits. The first pass writes m_loBits into
        // 15..8. The loop runs on while (i & 7) != 0, so each long fills exactly 8 bytes even when
        // its upper bytes are zero.
        int i = 16;
        while (i > 0)
        {
            long bits = i == 16 ? m_loBits : m_hiBits;
            do
                bytes[--i] = (byte)bits;
            while (((bits >>>= 8) != 0L) || ((i & 7) != 0));
        }

        return bytes;
    }

    /**
     * Get digest
     *
     * @return Digest
     */
    final public Digest getDigest()
    {
        return Digest.fromBits(m_hiBits, m_loBits);
    }

    /**
     * Message digest update
     *
     * @param md Message digest
     */
    final public void mdUpdate(final MessageDigest md)
    {
        // Feeds 16 bytes, hi first and each long big-endian. Changing this order changes every
        // digest computed from ids.
        mdUpdate(md, m_hiBits);
        mdUpdate(md, m_loBits);
    }

    /**
     * Checksum update
     *
     * @param cksum Checksum
     */
    final public void update(final Checksum cksum)
    {
        // The hi-then-lo order is part of the resulting checksum.
        cksum.updateInt64(m_hiBits);
        cksum.updateInt64(m_loBits);
    }

    /**
     * Compares this object with another object
     *
     * @param o The object to be compared
     * @return -1, 0 or 1 as this object is less than, equal to, or greater than the specified object
     */
    final protected int compareTo(final IdBase o)
    {
        // Compares unsigned and hi bits first, so ids sort like their 128-bit values.
        if (m_hiBits != o.m_hiBits)
            return compareUnsigned(m_hiBits, o.m_hiBits);
        return compareUnsigned(m_loBits, o.m_loBits);
    }

    // Private Methods

    private static int compareUnsigned(final long x, final long y)
    {
        // Halving with >>> makes both values non-negative so that signed comparison works. The
        // dropped low bits then break ties. E.g. x = -1 (all ones), y = 1: 0x7FFFFFFFFFFFFFFF > 0,
        // so the result is 1.
        final long xHalf = x >>> 1, yHalf = y >>> 1;
        if (xHalf < yHalf)
            return -1;
        if (xHalf > yHalf)
            return 1;
        return ((int)x & 1) - ((int)y & 1);
    }
    
    private static void checkDash(final String str, char c) 
            throws IllegalArgumentException 
    { 
        if (c != '-') 
            throw new IllegalArgumentException("invalid UUID: " + str);
    }

    private static int generateDigits(final char[] buf, int idx, int bits, final int nb)
    {
        // Writes the low nb hex digits of bits, most significant first. For nb = 4, n runs 12, 8,
        // 4, 0, and higher bits are ignored.
        int n = (nb - 1) * 4;
        do buf[idx++] = s_digits[bits >>> n & 0xF]; while ((n -= 4) >= 0);
        return idx;
    }

    private static void mdUpdate(final MessageDigest md, final long bits)
    {
        md.update((byte)(bits >>> 56));
        md.update((byte)(bits >>> 48));
        md.update((byte)(bits >>> 40));
        md.update((byte)(bits >>> 32));
        md.update((byte)(bits >>> 24));
        md.update((byte)(bits >>> 16));
        md.update((byte)(bits >>> 8));
        md.update((byte)(bits));
    }

    private static void mdUpdate(final MessageDigest md, final int bits)
    {
        md.update((byte)(bits >>> 24));
        md.update((byte)(bits >>> 16));
        md.update((byte)(bits >>> 8));
        md.update((byte)(bits));
    }

    private final long m_hiBits, m_loBits;
    /**
     * Changing this breaks reading instances serialized with the old value.
     */
    private static final long serialVersionUID = -3740792662489548390L;
    private static final char[] s_digits =
    {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    /**
     * Serialization Data
     */
    protected abstract static class SD
    {
        // Class Constructors
        
        protected SD() { }
        
        /**
         * Captures the bits for an external form. writeExternal and readExternal both use
         * hi-then-lo order and must stay in step.
         */
        protected SD(final IdBase id)
        {
            hiBits = id.m_hiBits;
            loBits = id.m_loBits;
        }

        // Public Methods

        public void writeExternal(ObjectOutput out) throws IOException
        {
            out.writeLong(hiBits);
            out.writeLong(loBits);
        }

        public void readExternal(ObjectInput in) throws IOException
        {
            hiBits = in.readLong();
            loBits = in.readLong();
        }

        // Private Fields

        private long hiBits, loBits;
    }
}
