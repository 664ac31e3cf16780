/*
 * Holds a 4x4 double matrix in sixteen row-major fields and provides arithmetic, inversion, affine
 * transform builders, rotation extraction, and text parsing and formatting. Points are treated as
 * column vectors with the translation in column 3. The scale, translate and rotate builders
 * post-multiply, so the new transform acts first, in local space; the inv-prefixed builders
 * pre-multiply. The m_changed flag is false only while the content is known to be the identity,
 * and mul, inverse and the builders use that to return a copy or a freshly built elementary matrix
 * instead of multiplying. Sealing blocks in-place mutators and lets hashCode cache its result;
 * most non-mutating operations return new unsealed matrices, so the shared IDENTITY can be used as
 * a starting point for chains.
 */
package egr.eai.types;

import egr.generic.Algorithm;
import egr.generic.CType;
import egr.generic.Strings;

import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.StringCharacterIterator;
import java.util.Locale;

/** A double-precision 4x4 matrix. A matrix that has not been changed since construction or
    {@link #setIdentity()} is known to be the identity, which lets several operations take a shortcut.
    A sealed matrix rejects all in-place modifications. */
public final class Matrix4 implements Cloneable
{
    /**
     * Shared identity instance, sealed so no caller can mutate it in place; because it is also
     * unchanged, builders called on it take their shortcut and return a fresh matrix.
     */
    public static final Matrix4 IDENTITY = new Matrix4().setSealed(true);

    /**
     * Tolerance used only by rotate(Vector3, Vector3) to detect parallel and opposite directions.
     */
    private static final double EPSILON = 1e-10;

    /**
     * Element mRC is row R, column C; column 3 of rows 0 to 2 holds the translation that
     * mul(Vector3) adds.
     */
    private double m00, m01, m02, m03;
    private double m10, m11, m12, m13;
    private double m20, m21, m22, m23;
    private double m30, m31, m32, m33;

    /**
     * -1 means no cached hash; a value is stored only once the matrix is sealed, since unsealed
     * content can still change.
     */
    private int     m_hashCode = -1;
    /**
     * False only while the matrix is known to be the identity (default constructor or
     * setIdentity); any write through a mutator or a non-default constructor sets it.
     */
    private boolean m_changed;
    /**
     * When true, every in-place mutator (set, addEq, subEq, mulEq, setIdentity) throws
     * IllegalStateException.
     */
    private boolean m_sealed;

    /**
     * Builds the identity with m_changed left false, so later operations on this instance can use
     * the identity shortcuts.
     */
    public Matrix4()
    {
        m00 = m11 = m22 = m33 = 1;
    }

    /**
     * The three vectors become columns 0, 1 and 2 of the upper 3x3 block; the translation stays
     * zero and m33 is 1. The result is marked changed even if the vectors form the identity basis.
     */
    public Matrix4(Vector3 u, Vector3 v, Vector3 w)
    {
        m00 = u.x; m10 = u.y; m20 = u.z;
        m01 = v.x; m11 = v.y; m21 = v.z;
        m02 = w.x; m12 = w.y; m22 = w.z;
        m33 = 1;
        m_changed = true;
    }

    /**
     * Goes through set(double[][]), so the result is marked changed; a new instance is never
     * sealed, so that call cannot throw on the seal check.
     */
    public Matrix4(double[][] mat)
    {
        set(mat);
    }

    /**
     * Goes through set(double[]), taking sixteen values in row-major order and marking the result
     * changed.
     */
    public Matrix4(double[] mat)
    {
        set(mat);
    }

    /**
     * Arguments are in row-major order. Every arithmetic result is built here and marked changed,
     * so it no longer takes the identity shortcuts even when its values equal the identity.
     */
    private Matrix4(double m00, double m01, double m02, double m03,
                    double m10, double m11, double m12, double m13,
                    double m20, double m21, double m22, double m23,
                    double m30, double m31, double m32, double m33)
    {
        this.m00 = m00; this.m01 = m01; this.m02 = m02; this.m03 = m03;
        this.m10 = m10; this.m11 = m11; this.m12 = m12; this.m13 = m13;
        this.m20 = m20; this.m21 = m21; this.m22 = m22; this.m23 = m23;
        this.m30 = m30; this.m31 = m31; this.m32 = m32; this.m33 = m33;

        m_changed = true;
    }

    /**
     * Prints the matrix as four nested row lists; this layout differs from the flat single-bracket
     * list that format writes and parse reads.
     */
    @Override
    public String toString()
    {
        return String.format(Locale.ROOT, "[[%s, %s, %s, %s], [%s, %s, %s, %s], [%s, %s, %s, %s], [%s, %s, %s, %s]]",
            m00, m01, m02, m03,
            m10, m11, m12, m13,
            m20, m21, m22, m23,
            m30, m31, m32, m33);
    }

    /**
     * Compares the sixteen elements pairwise with Algorithm.gEQ and ignores the sealed and changed
     * flags, so a sealed matrix and an unsealed copy compare equal.
     */
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Matrix4 otherMatrix))
            return false;

        if (!Algorithm.gEQ(m00, otherMatrix.m00)) return false;
        if (!Algorithm.gEQ(m01, otherMatrix.m01)) return false;
        if (!Algorithm.gEQ(m02, otherMatrix.m02)) return false;
        if (!Algorithm.gEQ(m03, otherMatrix.m03)) return false;
        if (!Algorithm.gEQ(m10, otherMatrix.m10)) return false;
        if (!Algorithm.gEQ(m11, otherMatrix.m11)) return false;
        if (!Algorithm.gEQ(m12, otherMatrix.m12)) return false;
        if (!Algorithm.gEQ(m13, otherMatrix.m13)) return false;
        if (!Algorithm.gEQ(m20, otherMatrix.m20)) return false;
        if (!Algorithm.gEQ(m21, otherMatrix.m21)) return false;
        if (!Algorithm.gEQ(m22, otherMatrix.m22)) return false;
        if (!Algorithm.gEQ(m23, otherMatrix.m23)) return false;
        if (!Algorithm.gEQ(m30, otherMatrix.m30)) return false;
        if (!Algorithm.gEQ(m31, otherMatrix.m31)) return false;
        if (!Algorithm.gEQ(m32, otherMatrix.m32)) return false;
        if (!Algorithm.gEQ(m33, otherMatrix.m33)) return false;

        return true;
    }

    /**
     * Combines the raw bit patterns of all sixteen elements in row-major order, starting from 3
     * and multiplying by 29 at each step; each long is folded to an int by XORing its two halves.
     */
    @Override
    public int hashCode()
    {
        int hashCode = m_hashCode;

        // A freshly computed hash that happens to be -1 is indistinguishable from "not cached" and
        // is recomputed on each call.
        if (hashCode == -1)
        {
            final int prime = 29;
            long bits;

            hashCode = 3;

            bits = Double.doubleToLongBits(m00);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m01);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m02);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m03);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m10);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m11);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m12);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m13);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m20);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m21);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m22);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m23);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m30);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m31);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m32);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            bits = Double.doubleToLongBits(m33);
            hashCode = prime * hashCode + (int)(bits ^ (bits >>> 32));

            // Caching only while sealed keeps the hash from going stale when a mutator changes the
            // elements.
            if (m_sealed)
                m_hashCode = hashCode;
        }

        return hashCode;
    }

    /**
     * Field-by-field copy that keeps m_changed, so a clone of an identity stays on the shortcut
     * paths. Because the class implements Cloneable, super.clone does not throw here.
     */
    @Override
    public Matrix4 clone()
    {
        try
        {
            Matrix4 mat = (Matrix4)super.clone();
            // A clone starts unsealed with no cached hash, so it can be modified even when copied
            // from IDENTITY.
            mat.m_sealed = false;
            mat.m_hashCode = -1;
            return mat;
        }
        catch (CloneNotSupportedException ignored)
        {
            return null;
        }
    }

    /** Appends the string presentation of matrix to the specified string builder. */
    public void format(StringBuilder sb)
    {
        // Writes all sixteen elements in row-major order inside one pair of brackets, which is the
        // flat layout that parse(CharacterIterator) expects.
        sb.append('[')
            .append(Strings.gFastDoubleToString(m00)).append(',').append(Strings.gFastDoubleToString(m01)).append(", ").append(Strings.gFastDoubleToString(m02)).append(", ").append(Strings.gFastDoubleToString(m03)).append(", ")
            .append(Strings.gFastDoubleToString(m10)).append(", ").append(Strings.gFastDoubleToString(m11)).append(", ").append(Strings.gFastDoubleToString(m12)).append(", ").append(Strings.gFastDoubleToString(m13)).append(", ")
            .append(Strings.gFastDoubleToString(m20)).append(", ").append(Strings.gFastDoubleToString(m21)).append(", ").append(Strings.gFastDoubleToString(m22)).append(", ").append(Strings.gFastDoubleToString(m23)).append(", ")
            .append(Strings.gFastDoubleToString(m30)).append(", ").append(Strings.gFastDoubleToString(m31)).append(", ").append(Strings.gFastDoubleToString(m32)).append(", ").append(Strings.gFastDoubleToString(m33))
            .append(']');
    }

    /**
     * Parses a whole string: after the closing bracket only ASCII white space may remain; anything
     * else raises a ParseException at that character's index.
     */
    public static Matrix4 parse(String str)
        throws ParseException
    {
        StringCharacterIterator it = new StringCharacterIterator(str);
        // Parse matrix4.
        Matrix4 result = parse(it);
        // Only white space may follow the matrix.
        for (char c = it.current(); c != CharacterIterator.DONE; c = it.next()) if (!CType.isAsciiSpace(c))
            throw new ParseException("matrix followed by non-space character", it.getIndex());

        return result;
    }

    /**
     * Parses starting at pos's index and leaves trailing text unread. On failure the error index
     * is set to the exception's offset before rethrowing.
     */
    public static Matrix4 parse(String str, ParsePosition pos)
        throws ParseException
    {
        StringCharacterIterator it = new StringCharacterIterator(str, pos.getIndex());
        try
        {
            return parse(it);
        }
        catch (ParseException ex)
        {
            pos.setErrorIndex(ex.getErrorOffset());
            throw ex;
        }
        finally
        {
            // Runs on success and failure alike, so the position always reflects how far the
            // iterator got.
            pos.setIndex(it.getIndex());
        }
    }

    /** Parses matrix4 from an iterator. */
    public static Matrix4 parse(CharacterIterator it)
        throws ParseException
    {
        // Reads exactly sixteen comma-separated doubles inside brackets, filled row-major. The
        // expected token starts as '[', becomes ',' after values 1 to 15, and becomes ']' after
        // value 16; a ']' earlier or a ',' after the sixteenth value raises a ParseException.
        // White space is skipped before each token.
        final char TOKEN_OPEN_COLLECTION = '[';
        final char TOKEN_SEPARATOR       = ',';
        final char TOKEN_CLOSE_COLLECTION = ']';

        double[] mat = new double[16];
        int numValues = 0;
        char expectedToken = TOKEN_OPEN_COLLECTION;
        for (;;)
        {
            char c = it.current();
            while (CType.isAsciiSpace(c))
                c = it.next();

            // The error offset is the index of the unexpected character, after any white space has
            // been skipped.
            if (c != expectedToken)
                throw new ParseException("'" + expectedToken + "' expected", it.getIndex());

            it.next(); // Skip the token.
            // This branch is reachable only once sixteen values have been read, since ']' is
            // expected only then.
            if (c == TOKEN_CLOSE_COLLECTION)
            { // End of matrix.
                return new Matrix4(mat);
            }

            // Read a value.
            mat[numValues++] = Strings.gParseDouble(it);
            // For example, after the fourth value numValues is 4, below 16, so a ',' must follow;
            // after the sixteenth a ']' must follow.
            expectedToken = numValues < mat.length ? TOKEN_SEPARATOR : TOKEN_CLOSE_COLLECTION;
        }
    }

    /**
     * Sealing acts in place and returns this. Unsealing a sealed matrix leaves it sealed and
     * returns an unsealed clone instead, so callers must use the return value; unsealing an
     * unsealed matrix returns this.
     */
    public Matrix4 setSealed(boolean value)
    {
        if (value)
        {
            m_sealed = true;
        }
        else if (m_sealed)
        {
            return this.clone();
        }
        return this;
    }

    public boolean isSealed()
    {
        return m_sealed;
    }

    /**
     * Reads element (i, j) via the flat row-major index i*4 + j; for example (2, 3) gives 11,
     * which selects m23.
     */
    public double get(int i, int j)
    {
        // Flat indices outside 0 to 15 fall through the switch to the IndexOutOfBoundsException
        // below.
        switch (i * 4 + j)
        {
            case 0x0: return m00;
            case 0x1: return m01;
            case 0x2: return m02;
            case 0x3: return m03;
            case 0x4: return m10;
            case 0x5: return m11;
            case 0x6: return m12;
            case 0x7: return m13;
            case 0x8: return m20;
            case 0x9: return m21;
            case 0xA: return m22;
            case 0xB: return m23;
            case 0xC: return m30;
            case 0xD: return m31;
            case 0xE: return m32;
            case 0xF: return m33;
        }
        throw new IndexOutOfBoundsException(String.format("matrix index out of bounds (i=%d, j=%d)", i, j));
    }

    /**
     * Returns a new 4x4 array of rows, so changes to it do not reach this matrix.
     */
    public double[][] get()
    {
        return new double[][] {
            { m00, m01, m02, m03 },
            { m10, m11, m12, m13 },
            { m20, m21, m22, m23 },
            { m30, m31, m32, m33 }
        };
    }

    /**
     * Same flat index i*4 + j as get; returns this to allow chaining.
     */
    public Matrix4 set(int i, int j, double value)
    {
        if (m_sealed)
            throw new IllegalStateException("matrix has been sealed");

        switch (i * 4 + j)
        {
            case 0x0: m00 = value; break;
            case 0x1: m01 = value; break;
            case 0x2: m02 = value; break;
            case 0x3: m03 = value; break;
            case 0x4: m10 = value; break;
            case 0x5: m11 = value; break;
            case 0x6: m12 = value; break;
            case 0x7: m13 = value; break;
            case 0x8: m20 = value; break;
            case 0x9: m21 = value; break;
            case 0xA: m22 = value; break;
            case 0xB: m23 = value; break;
            case 0xC: m30 = value; break;
            case 0xD: m31 = value; break;
            case 0xE: m32 = value; break;
            case 0xF: m33 = value; break;
            default:
                throw new IndexOutOfBoundsException(String.format("matrix index out of bounds (i=%d, j=%d)", i, j));
        }
        // Set even when the written value keeps the identity, so a matrix written through here
        // never takes the identity shortcuts again until setIdentity.
        m_changed = true;
        return this;
    }

    /**
     * Reads the first four entries of the first four rows; shorter arrays cause
     * ArrayIndexOutOfBoundsException partway through, after some fields have already been
     * overwritten, and extra entries are ignored.
     */
    public void set(double[][] mat)
    {
        if (m_sealed)
            throw new IllegalStateException("matrix has been sealed");

        double[] row;
        row = mat[0];
        m00 = row[0]; m01 = row[1]; m02 = row[2]; m03 = row[3];
        row = mat[1];
        m10 = row[0]; m11 = row[1]; m12 = row[2]; m13 = row[3];
        row = mat[2];
        m20 = row[0]; m21 = row[1]; m22 = row[2]; m23 = row[3];
        row = mat[3];
        m30 = row[0]; m31 = row[1]; m32 = row[2]; m33 = row[3];

        m_changed = true;
    }

    /**
     * Reads indices 0 to 15 as row-major; a shorter array throws ArrayIndexOutOfBoundsException
     * after some fields have already been written.
     */
    public void set(double[] mat)
    {
        if (m_sealed)
            throw new IllegalStateException("matrix has been sealed");

        m00 = mat[ 0]; m01 = mat[ 1]; m02 = mat[ 2]; m03 = mat[ 3];
        m10 = mat[ 4]; m11 = mat[ 5]; m12 = mat[ 6]; m13 = mat[ 7];
        m20 = mat[ 8]; m21 = mat[ 9]; m22 = mat[10]; m23 = mat[11];
        m30 = mat[12]; m31 = mat[13]; m32 = mat[14]; m33 = mat[15];

        m_changed = true;
    }

    /**
     * True only if Algorithm.gIsFinite accepts all sixteen elements; the && chain stops at the
     * first element it rejects.
     */
    public boolean isFinite()
    {
        return Algorithm.gIsFinite(m00) && Algorithm.gIsFinite(m01) && Algorithm.gIsFinite(m02) && Algorithm.gIsFinite(m03)
            && Algorithm.gIsFinite(m10) && Algorithm.gIsFinite(m11) && Algorithm.gIsFinite(m12) && Algorithm.gIsFinite(m13)
            && Algorithm.gIsFinite(m20) && Algorithm.gIsFinite(m21) && Algorithm.gIsFinite(m22) && Algorithm.gIsFinite(m23)
            && Algorithm.gIsFinite(m30) && Algorithm.gIsFinite(m31) && Algorithm.gIsFinite(m32) && Algorithm.gIsFinite(m33);
    }

    /**
     * The translation column of the upper three rows.
     */
    public Vector3 getPosition()
    {
        return new Vector3(m03, m13, m23);
    }

    /**
     * Returns the Euler angles of the rotation part, as undone by {@link #rotateXYZ(Vector3)}.
     */
    public Vector3 getRotationXYZ()
    {
        // An unchanged matrix has no rotation, so the shared zero vector is returned without any
        // trigonometry.
        if (!m_changed)
            return Vector3.ZERO;

        double sinY, cosY, sinX, cosX, sinZ, cosZ;

        // For a matrix built by IDENTITY.rotateXYZ(v), m02 = sin(v.y), so sinY = sin(-v.y); the
        // final negation of atan2 restores v.y when |v.y| < π/2.
        sinY = -m02;
        cosY = Math.sqrt(1 - sinY * sinY);
        // cosY is the non-negative root, so it nears zero only when |m02| is near 1, that is when
        // the Y angle is about ±π/2 and the X and Z rotations share one axis.
        if (Math.abs(cosY) < 1e-10)
        { // Gimbal lock: the X angle is taken as zero.
            sinX = 0;
            cosX = 1;
            sinZ = -m10;
            cosZ = m11;
        }
        else
        {
            sinX = m12 / cosY;
            cosX = m22 / cosY;
            sinZ = m01 / cosY;
            cosZ = m00 / cosY;
        }

        // Each ratio above divides out cosY, and negating atan2 reverses the negated-sine
        // convention of rotateXYZ; for example IDENTITY.rotateXYZ((0.1, 0.2, 0.3)) gives back
        // (0.1, 0.2, 0.3).
        return new Vector3(
            -Math.atan2(sinX, cosX),
            -Math.atan2(sinY, cosY),
            -Math.atan2(sinZ, cosZ));
    }

    /**
     * Reads the angles for an X, Z, Y order from the 3x3 block, keying on m01 and returning atan2
     * results without negation; an unchanged matrix yields the zero vector.
     */
    public Vector3 getRotationXZY()
    {
        if (!m_changed)
            return Vector3.ZERO;

        double sinY, cosY, sinX, cosX, sinZ, cosZ;

        sinZ = -m01;
        cosZ = Math.sqrt(1 - sinZ * sinZ);
        // Near |m01| = 1 the X and Y angles cannot be separated, so X is fixed at zero and Y is
        // taken from m10 and m12 scaled by sinZ.
        if (Math.abs(cosZ) < 1e-10)
        { // Gimbal lock: the X angle is taken as zero.
            sinX = 0;
            cosX = 1;
            sinY = -m12 * sinZ;
            cosY = m10 * sinZ;
        }
        else
        {
            sinY = -m02 / cosZ;
            cosY = m00 / cosZ;
            sinX = m21 / cosZ;
            cosX = m11 / cosZ;
        }

        return new Vector3(
            Math.atan2(sinX, cosX),
            Math.atan2(sinY, cosY),
            Math.atan2(sinZ, cosZ));
    }

    /**
     * Converts the upper 3x3 block to a quaternion with the trace method. The branch is chosen by
     * the largest of the trace and the three diagonal elements, which keeps S well away from zero
     * before it is used as a divisor.
     */
    public Versor getRotation()
    {
        double qw, qx, qy, qz;

        double trace = m00 + m11 + m22;

        // For the identity the trace is 3, S = sqrt(4) * 2 = 4, giving qw = 1 and qx = qy = qz =
        // 0.
        if (trace > 0)
        {
            double S = Math.sqrt(trace + 1.0) * 2;
            qw = 0.25f * S;
            qx = (m21 - m12) / S;
            qy = (m02 - m20) / S;
            qz = (m10 - m01) / S;
        }
        else if (m00 > m11 && m00 > m22)
        {
            // For a half-turn about X, with m00 = 1 and m11 = m22 = -1, the trace is -1 and m00 is
            // largest: S = sqrt(4) * 2 = 4, so qx = 1 and qw = 0.
            double S = Math.sqrt(1.0f + m00 - m11 - m22) * 2;
            qw = (m21 - m12) / S;
            qx = 0.25f * S;
            qy = (m01 + m10) / S;
            qz = (m02 + m20) / S;
        }
        else if (m11 > m22)
        {
            double S = Math.sqrt(1.0f + m11 - m00 - m22) * 2;
            qw = (m02 - m20) / S;
            qx = (m01 + m10) / S;
            qy = 0.25f * S;
            qz = (m12 + m21) / S;
        }
        else
        {
            double S = Math.sqrt(1.0f + m22 - m00 - m11) * 2;
            qw = (m10 - m01) / S;
            qx = (m02 + m20) / S;
            qy = (m12 + m21) / S;
            qz = 0.25f * S;
        }

        // If the Versor constructor rejects the components with IllegalArgumentException, null is
        // returned, so callers must handle a null result.
        try
        {
            return new Versor(qx, qy, qz, qw);
        }
        catch (IllegalArgumentException ignored)
        {
            return null;
        }
    }

    /**
     * Element-wise sum in a new matrix; both operands stay unchanged.
     */
    public Matrix4 add(Matrix4 b)
    {
        return new Matrix4(
            m00 + b.m00, m01 + b.m01, m02 + b.m02, m03 + b.m03,
            m10 + b.m10, m11 + b.m11, m12 + b.m12, m13 + b.m13,
            m20 + b.m20, m21 + b.m21, m22 + b.m22, m23 + b.m23,
            m30 + b.m30, m31 + b.m31, m32 + b.m32, m33 + b.m33);
    }

    /**
     * Adds b element-wise in place and marks this changed, even if b is the zero matrix.
     */
    public Matrix4 addEq(Matrix4 b)
    {
        if (m_sealed)
            throw new IllegalStateException("matrix has been sealed");

        m00 += b.m00; m01 += b.m01; m02 += b.m02; m03 += b.m03;
        m10 += b.m10; m11 += b.m11; m12 += b.m12; m13 += b.m13;
        m20 += b.m20; m21 += b.m21; m22 += b.m22; m23 += b.m23;
        m30 += b.m30; m31 += b.m31; m32 += b.m32; m33 += b.m33;
        m_changed = true;
        return this;
    }

    public Matrix4 sub(Matrix4 b)
    {
        return new Matrix4(
            m00 - b.m00, m01 - b.m01, m02 - b.m02, m03 - b.m03,
            m10 - b.m10, m11 - b.m11, m12 - b.m12, m13 - b.m13,
            m20 - b.m20, m21 - b.m21, m22 - b.m22, m23 - b.m23,
            m30 - b.m30, m31 - b.m31, m32 - b.m32, m33 - b.m33);
    }

    public Matrix4 subEq(Matrix4 b)
    {
        if (m_sealed)
            throw new IllegalStateException("matrix has been sealed");

        m00 -= b.m00; m01 -= b.m01; m02 -= b.m02; m03 -= b.m03;
        m10 -= b.m10; m11 -= b.m11; m12 -= b.m12; m13 -= b.m13;
        m20 -= b.m20; m21 -= b.m21; m22 -= b.m22; m23 -= b.m23;
        m30 -= b.m30; m31 -= b.m31; m32 -= b.m32; m33 -= b.m33;
        m_changed = true;
        return this;
    }

    // An unchanged matrix is the identity, so the product is a copy of the other operand.
    public Matrix4 mul(Matrix4 b)
    {
        // Returns a clone of b, not b itself, so the caller can modify the result; the clone
        // starts unsealed even when b is sealed.
        if (!m_changed)
            return b.clone();
        if (!b.m_changed)
            return this.clone();

        double r00, r01, r02, r03;
        double r10, r11, r12, r13;
        double r20, r21, r22, r23;
        double r30, r31, r32, r33;

        // The result is this * b; since points are column vectors, b acts on a point first.
        r00 = m00*b.m00 + m01*b.m10 + m02*b.m20 + m03*b.m30;
        r01 = m00*b.m01 + m01*b.m11 + m02*b.m21 + m03*b.m31;
        r02 = m00*b.m02 + m01*b.m12 + m02*b.m22 + m03*b.m32;
        r03 = m00*b.m03 + m01*b.m13 + m02*b.m23 + m03*b.m33;

        r10 = m10*b.m00 + m11*b.m10 + m12*b.m20 + m13*b.m30;
        r11 = m10*b.m01 + m11*b.m11 + m12*b.m21 + m13*b.m31;
        r12 = m10*b.m02 + m11*b.m12 + m12*b.m22 + m13*b.m32;
        r13 = m10*b.m03 + m11*b.m13 + m12*b.m23 + m13*b.m33;

        r20 = m20*b.m00 + m21*b.m10 + m22*b.m20 + m23*b.m30;
        r21 = m20*b.m01 + m21*b.m11 + m22*b.m21 + m23*b.m31;
        r22 = m20*b.m02 + m21*b.m12 + m22*b.m22 + m23*b.m32;
        r23 = m20*b.m03 + m21*b.m13 + m22*b.m23 + m23*b.m33;

        r30 = m30*b.m00 + m31*b.m10 + m32*b.m20 + m33*b.m30;
        r31 = m30*b.m01 + m31*b.m11 + m32*b.m21 + m33*b.m31;
        r32 = m30*b.m02 + m31*b.m12 + m32*b.m22 + m33*b.m32;
        r33 = m30*b.m03 + m31*b.m13 + m32*b.m23 + m33*b.m33;

        return new Matrix4(
            r00, r01, r02, r03,
            r10, r11, r12, r13,
            r20, r21, r22, r23,
            r30, r31, r32, r33);
    }

    /**
     * In-place this = this * b. The seal check comes first, so a sealed matrix throws even when b
     * is the identity.
     */
    public Matrix4 mulEq(Matrix4 b)
    {
        if (m_sealed)
            throw new IllegalStateException("matrix has been sealed");

        // An unchanged b is the identity, so nothing is written and m_changed keeps its current
        // value.
        if (b.m_changed)
        {
            // An unchanged this is the identity, so the product equals b and its elements are
            // copied.
            if (!m_changed)
            {
                m00 = b.m00; m01 = b.m01;  m02 = b.m02; m03 = b.m03;
                m10 = b.m10; m11 = b.m11;  m12 = b.m12; m13 = b.m13;
                m20 = b.m20; m21 = b.m21;  m22 = b.m22; m23 = b.m23;
                m30 = b.m30; m31 = b.m31;  m32 = b.m32; m33 = b.m33;
            }
            else
            {
                // Each result element reads a whole row of this, so all sixteen are computed into
                // locals before any field is written; this also makes a.mulEq(a) square a
                // correctly.
                double r00, r01, r02, r03;
                double r10, r11, r12, r13;
                double r20, r21, r22, r23;
                double r30, r31, r32, r33;

                r00 = m00*b.m00 + m01*b.m10 + m02*b.m20 + m03*b.m30;
                r01 = m00*b.m01 + m01*b.m11 + m02*b.m21 + m03*b.m31;
                r02 = m00*b.m02 + m01*b.m12 + m02*b.m22 + m03*b.m32;
                r03 = m00*b.m03 + m01*b.m13 + m02*b.m23 + m03*b.m33;

                r10 = m10*b.m00 + m11*b.m10 + m12*b.m20 + m13*b.m30;
                r11 = m10*b.m01 + m11*b.m11 + m12*b.m21 + m13*b.m31;
                r12 = m10*b.m02 + m11*b.m12 + m12*b.m22 + m13*b.m32;
                r13 = m10*b.m03 + m11*b.m13 + m12*b.m23 + m13*b.m33;

                r20 = m20*b.m00 + m21*b.m10 + m22*b.m20 + m23*b.m30;
                r21 = m20*b.m01 + m21*b.m11 + m22*b.m21 + m23*b.m31;
                r22 = m20*b.m02 + m21*b.m12 + m22*b.m22 + m23*b.m32;
                r23 = m20*b.m03 + m21*b.m13 + m22*b.m23 + m23*b.m33;

                r30 = m30*b.m00 + m31*b.m10 + m32*b.m20 + m33*b.m30;
                r31 = m30*b.m01 + m31*b.m11 + m32*b.m21 + m33*b.m31;
                r32 = m30*b.m02 + m31*b.m12 + m32*b.m22 + m33*b.m32;
                r33 = m30*b.m03 + m31*b.m13 + m32*b.m23 + m33*b.m33;

                m00 = r00; m01 = r01; m02 = r02; m03 = r03;
                m10 = r10; m11 = r11; m12 = r12; m13 = r13;
                m20 = r20; m21 = r21; m22 = r22; m23 = r23;
                m30 = r30; m31 = r31; m32 = r32; m33 = r33;
            }
            m_changed = true;
        }
        return this;
    }

    /**
     * Multiplies every element, including the bottom row and m33, by f, returning a new matrix; f
     * = 1 still yields a matrix marked changed.
     */
    public Matrix4 mul(double f)
    {
        return new Matrix4(
            m00 * f, m01 * f, m02 * f, m03 * f,
            m10 * f, m11 * f, m12 * f, m13 * f,
            m20 * f, m21 * f, m22 * f, m23 * f,
            m30 * f, m31 * f, m32 * f, m33 * f);
    }

    /**
     * In-place counterpart of mul(double); it scales all sixteen elements, the translation and
     * bottom row included.
     */
    public Matrix4 mulEq(double f)
    {
        if (m_sealed)
            throw new IllegalStateException("matrix has been sealed");

        m00 *= f; m01 *= f; m02 *= f; m03 *= f;
        m10 *= f; m11 *= f; m12 *= f; m13 *= f;
        m20 *= f; m21 *= f; m22 *= f; m23 *= f;
        m30 *= f; m31 *= f; m32 *= f; m33 *= f;
        m_changed = true;
        return this;
    }

    /** Transforms a point; the bottom row is ignored. */
    public Vector3 mul(Vector3 v)
    {
        // The input is read as (x, y, z, 1), so column 3 adds the translation; there is no
        // division by a w component.
        double vx = v.x, vy = v.y, vz = v.z;
        return new Vector3(
            m00*vx + m01*vy + m02*vz + m03,
            m10*vx + m11*vy + m12*vz + m13,
            m20*vx + m21*vy + m22*vz + m23);
    }

    /** Transforms a point in the XY plane. */
    public Vector2 mul(Vector2 v)
    {
        // Treats the input as (x, y, 0, 1): only columns 0, 1 and 3 of rows 0 and 1 are used.
        double vx = v.x, vy = v.y;
        return new Vector2(
            m00*vx + m01*vy + m03,
            m10*vx + m11*vy + m13);
    }

    /**
     * Treats the input as (x, 0, z, 1) and keeps rows 0 and 2, so the Y column and row are
     * ignored.
     */
    public VectorXZ mul(VectorXZ v)
    {
        double vx = v.x, vz = v.z;
        return new VectorXZ(
            m00*vx + m02*vz + m03,
            m20*vx + m22*vz + m23);
    }

    /**
     * Computes the full 4x4 inverse as the adjugate divided by the determinant.
     */
    public Matrix4 inverse()
    {
        // An unchanged matrix is its own inverse; the clone of IDENTITY is unsealed and still
        // unchanged, so it keeps the shortcuts.
        if (!m_changed)
            return IDENTITY.clone();

        // Local copies shadow the fields so the long cofactor expressions below read plain locals.
        double m00 = this.m00, m01 = this.m01, m02 = this.m02, m03 = this.m03;
        double m10 = this.m10, m11 = this.m11, m12 = this.m12, m13 = this.m13;
        double m20 = this.m20, m21 = this.m21, m22 = this.m22, m23 = this.m23;
        double m30 = this.m30, m31 = this.m31, m32 = this.m32, m33 = this.m33;

        // A singular matrix gives det = 0, so the division yields infinite or NaN elements; no
        // exception is thrown, and isFinite can detect the outcome.
        double det =
              m01*m23*m32*m10 - m01*m22*m33*m10 - m23*m31*m02*m10 + m22*m31*m03*m10
            - m00*m23*m32*m11 + m00*m22*m33*m11 + m23*m30*m02*m11 - m22*m30*m03*m11
            - m01*m23*m30*m12 + m00*m23*m31*m12 + m01*m22*m30*m13 - m00*m22*m31*m13
            - m33*m02*m11*m20 + m32*m03*m11*m20 + m01*m33*m12*m20 - m31*m03*m12*m20
            - m01*m32*m13*m20 + m31*m02*m13*m20 + m33*m02*m10*m21 - m32*m03*m10*m21
            - m00*m33*m12*m21 + m30*m03*m12*m21 + m00*m32*m13*m21 - m30*m02*m13*m21;

        // Adjugate divided by the determinant.
        return new Matrix4(
            (-m23*m32*m11 + m22*m33*m11 + m23*m31*m12 - m22*m31*m13 - m33*m12*m21 + m32*m13*m21) / det,
            (m01*m23*m32 - m01*m22*m33 - m23*m31*m02 + m22*m31*m03 + m33*m02*m21 - m32*m03*m21) / det,
            (-m33*m02*m11 + m32*m03*m11 + m01*m33*m12 - m31*m03*m12 - m01*m32*m13 + m31*m02*m13) / det,
            (m23*m02*m11 - m22*m03*m11 - m01*m23*m12 + m01*m22*m13 + m03*m12*m21 - m02*m13*m21) / det,
            (m23*m32*m10 - m22*m33*m10 - m23*m30*m12 + m22*m30*m13 + m33*m12*m20 - m32*m13*m20) / det,
            (-m00*m23*m32 + m00*m22*m33 + m23*m30*m02 - m22*m30*m03 - m33*m02*m20 + m32*m03*m20) / det,
            (m33*m02*m10 - m32*m03*m10 - m00*m33*m12 + m30*m03*m12 + m00*m32*m13 - m30*m02*m13) / det,
            (-m23*m02*m10 + m22*m03*m10 + m00*m23*m12 - m00*m22*m13 - m03*m12*m20 + m02*m13*m20) / det,
            (-m23*m31*m10 + m23*m30*m11 - m33*m11*m20 + m31*m13*m20 + m33*m10*m21 - m30*m13*m21) / det,
            (-m01*m23*m30 + m00*m23*m31 + m01*m33*m20 - m31*m03*m20 - m00*m33*m21 + m30*m03*m21) / det,
            (-m01*m33*m10 + m31*m03*m10 + m00*m33*m11 - m30*m03*m11 + m01*m30*m13 - m00*m31*m13) / det,
            (m01*m23*m10 - m00*m23*m11 + m03*m11*m20 - m01*m13*m20 - m03*m10*m21 + m00*m13*m21) / det,
            (m22*m31*m10 - m22*m30*m11 + m32*m11*m20 - m31*m12*m20 - m32*m10*m21 + m30*m12*m21) / det,
            (m01*m22*m30 - m00*m22*m31 - m01*m32*m20 + m31*m02*m20 + m00*m32*m21 - m30*m02*m21) / det,
            (m01*m32*m10 - m31*m02*m10 - m00*m32*m11 + m30*m02*m11 - m01*m30*m12 + m00*m31*m12) / det,
            (-m01*m22*m10 + m00*m22*m11 - m02*m11*m20 + m01*m12*m20 + m02*m10*m21 - m00*m12*m21) / det);
    }

    /**
     * Swaps rows and columns into a new matrix; the result is marked changed even when this is the
     * identity.
     */
    public Matrix4 transpose()
    {
        return new Matrix4(
            m00, m10, m20, m30,
            m01, m11, m21, m31,
            m02, m12, m22, m32,
            m03, m13, m23, m33);
    }

    /** Scales all elements of the matrix. */
    public Matrix4 scale(double s)
    {
        // Uniform factor on all sixteen elements, m33 and translation included; this differs from
        // scale(Vector3), which only touches columns 0 to 2.
        return this.mul(s);
    }

    /** Divides all elements of the matrix. */
    public Matrix4 invScale(double s)
    {
        // Multiplies by 1/s, so s = 0 turns every element infinite or NaN.
        return this.mul(1 / s);
    }

    /** Scales the matrix in its local space. */
    public Matrix4 scale(Vector3 v)
    {
        // Computes this * S, where S is diagonal (v.x, v.y, v.z, 1); an unchanged matrix simply
        // becomes S.
        if (!m_changed)
        { // Construct a new scale matrix.
            Matrix4 mat = new Matrix4();
            mat.m00 = v.x;
            mat.m11 = v.y;
            mat.m22 = v.z;
            mat.m_changed = true;
            return mat;
        }

        // Columns 0, 1 and 2 are multiplied by x, y and z; column 3 (translation and m33) is left
        // alone, so the position is not scaled.
        double vx = v.x, vy = v.y, vz = v.z;

        double r00 = m00 * vx;
        double r01 = m01 * vy;
        double r02 = m02 * vz;

        double r10 = m10 * vx;
        double r11 = m11 * vy;
        double r12 = m12 * vz;

        double r20 = m20 * vx;
        double r21 = m21 * vy;
        double r22 = m22 * vz;

        double r30 = m30 * vx;
        double r31 = m31 * vy;
        double r32 = m32 * vz;

        return new Matrix4(
            r00, r01, r02, m03,
            r10, r11, r12, m13,
            r20, r21, r22, m23,
            r30, r31, r32, m33);
    }

    /** Inversely scales the matrix, applying the scale before it. */
    public Matrix4 invScale(Vector3 v)
    {
        // Computes S⁻¹ * this, where S⁻¹ has diagonal (1/v.x, 1/v.y, 1/v.z, 1); a zero component
        // yields infinite or NaN elements.
        if (!m_changed)
        { // Construct a new inverse scale matrix.
            Matrix4 mat = new Matrix4();
            mat.m00 = 1 / v.x;
            mat.m11 = 1 / v.y;
            mat.m22 = 1 / v.z;
            mat.m_changed = true;
            return mat;
        }

        // Rows 0, 1 and 2 are divided, translation included; for v = (2, 1, 1) row 0 is halved, so
        // m03 = 6 becomes 3, and the bottom row is kept.
        double sx = 1 / v.x, sy = 1 / v.y, sz = 1 / v.z;

        double r00 = m00 * sx;
        double r01 = m01 * sx;
        double r02 = m02 * sx;
        double r03 = m03 * sx;

        double r10 = m10 * sy;
        double r11 = m11 * sy;
        double r12 = m12 * sy;
        double r13 = m13 * sy;

        double r20 = m20 * sz;
        double r21 = m21 * sz;
        double r22 = m22 * sz;
        double r23 = m23 * sz;

        return new Matrix4(
            r00, r01, r02, r03,
            r10, r11, r12, r13,
            r20, r21, r22, r23,
            m30, m31, m32, m33);
    }

    /** Moves the matrix in its local space. */
    public Matrix4 translate(Vector3 v)
    {
        // Computes this * T(v); an unchanged matrix simply becomes T(v).
        if (!m_changed)
        { // Construct a new translation matrix.
            Matrix4 mat = new Matrix4();
            mat.m03 = v.x;
            mat.m13 = v.y;
            mat.m23 = v.z;
            mat.m_changed = true;
            return mat;
        }

        double vx = v.x, vy = v.y, vz = v.z;

        // The new translation column is this applied to (v, 1); after a scale of 2, translating by
        // (1, 0, 0) sets m03 to 2, so the offset is measured in the scaled local units.
        double r03 = m00*vx + m01*vy + m02*vz + m03;
        double r13 = m10*vx + m11*vy + m12*vz + m13;
        double r23 = m20*vx + m21*vy + m22*vz + m23;
        double r33 = m30*vx + m31*vy + m32*vz + m33;

        return new Matrix4(
            m00, m01, m02, r03,
            m10, m11, m12, r13,
            m20, m21, m22, r23,
            m30, m31, m32, r33);
    }

    /** Moves the matrix in the opposite direction, applying the translation before it. */
    public Matrix4 invTranslate(Vector3 v)
    {
        // Computes T(-v) * this, so the shift happens after this matrix in world space; an
        // unchanged matrix becomes T(-v).
        if (!m_changed)
        { // Construct a new translation matrix.
            Matrix4 mat = new Matrix4();
            mat.m03 = -v.x;
            mat.m13 = -v.y;
            mat.m23 = -v.z;
            mat.m_changed = true;
            return mat;
        }

        double mx = -v.x, my = -v.y, mz = -v.z;

        // Each row R of 0 to 2 gains -v_R times the bottom row; with a bottom row of (0, 0, 0, 1)
        // this only subtracts v from the translation column.
        double r00 = m00 + mx*m30;
        double r10 = m10 + my*m30;
        double r20 = m20 + mz*m30;

        double r01 = m01 + mx*m31;
        double r11 = m11 + my*m31;
        double r21 = m21 + mz*m31;

        double r02 = m02 + mx*m32;
        double r12 = m12 + my*m32;
        double r22 = m22 + mz*m32;

        double r03 = m03 + mx*m33;
        double r13 = m13 + my*m33;
        double r23 = m23 + mz*m33;

        return new Matrix4(
            r00, r01, r02, r03,
            r10, r11, r12, r13,
            r20, r21, r22, r23,
            m30, m31, m32, m33);
    }

    /** Rotates the matrix on X-axis in its local space. */
    public Matrix4 rotateX(double angle)
    {
        // Post-multiplies by the rotation Rx(angle), with rows (1,0,0), (0,cos,-sin), (0,sin,cos)
        // in the usual angle sign.
        double cos = Math.cos(angle);
        // sin here holds -sin(angle), which is why it is stored directly into m12 and negated for
        // m21.
        double sin = Math.sin(-angle);
        if (!m_changed)
        { // Construct a new rotation matrix.
            Matrix4 mat = new Matrix4();
            mat.m11 =  cos; mat.m12 = sin;
            mat.m21 = -sin; mat.m22 = cos;
            mat.m_changed = true;
            return mat;
        }

        // Only columns 1 and 2 change: new column 1 is cos·col1 + sin(angle)·col2 and new column 2
        // is -sin(angle)·col1 + cos·col2.
        double r01 = (cos * m01) - (sin * m02);
        double r02 = (sin * m01) + (cos * m02);

        double r11 = (cos * m11) - (sin * m12);
        double r12 = (sin * m11) + (cos * m12);

        double r21 = (cos * m21) - (sin * m22);
        double r22 = (sin * m21) + (cos * m22);

        double r31 = (cos * m31) - (sin * m32);
        double r32 = (sin * m31) + (cos * m32);

        return new Matrix4(
            m00, r01, r02, m03,
            m10, r11, r12, m13,
            m20, r21, r22, m23,
            m30, r31, r32, m33);
    }

    /** Rotates the matrix in the opposite direction of X-axis, applying the rotation before it. */
    public Matrix4 invRotateX(double angle)
    {
        // Pre-multiplies by Rx(-angle); in the unchanged case the same element layout as rotateX
        // is used, but with the positive sine.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        if (!m_changed)
        { // Construct a new rotation matrix.
            Matrix4 mat = new Matrix4();
            mat.m11 =  cos; mat.m12 = sin;
            mat.m21 = -sin; mat.m22 = cos;
            mat.m_changed = true;
            return mat;
        }

        // Only rows 1 and 2 change, each mixing with the other by cos and sin(angle).
        double r10 = (cos * m10) + (sin * m20);
        double r20 = (cos * m20) - (sin * m10);

        double r11 = (cos * m11) + (sin * m21);
        double r21 = (cos * m21) - (sin * m11);

        double r12 = (cos * m12) + (sin * m22);
        double r22 = (cos * m22) - (sin * m12);

        double r13 = (cos * m13) + (sin * m23);
        double r23 = (cos * m23) - (sin * m13);

        return new Matrix4(
            m00, m01, m02, m03,
            r10, r11, r12, r13,
            r20, r21, r22, r23,
            m30, m31, m32, m33);
    }

    /** Rotates the matrix on Y-axis in its local space. */
    public Matrix4 rotateY(double angle)
    {
        // Post-multiplies by Ry(angle) with sin holding -sin(angle); only columns 0 and 2 change,
        // and the unchanged case stores sin(angle) into m02.
        double cos = Math.cos(angle);
        double sin = Math.sin(-angle);
        if (!m_changed)
        { // Construct a new rotation matrix.
            Matrix4 mat = new Matrix4();
            mat.m00 = cos; mat.m02 = -sin;
            mat.m20 = sin; mat.m22 =  cos;
            mat.m_changed = true;
            return mat;
        }

        double r00 = (cos * m00) + (sin * m02);
        double r02 = (cos * m02) - (sin * m00);

        double r10 = (cos * m10) + (sin * m12);
        double r12 = (cos * m12) - (sin * m10);

        double r20 = (cos * m20) + (sin * m22);
        double r22 = (cos * m22) - (sin * m20);

        double r30 = (cos * m30) + (sin * m32);
        double r32 = (cos * m32) - (sin * m30);

        return new Matrix4(
            r00, m01, r02, m03,
            r10, m11, r12, m13,
            r20, m21, r22, m23,
            r30, m31, r32, m33);
    }

    /** Rotates the matrix in the opposite direction of Y-axis, applying the rotation before it. */
    public Matrix4 invRotateY(double angle)
    {
        // Pre-multiplies by Ry(-angle); only rows 0 and 2 change, and the translation column is
        // rotated along with them.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        if (!m_changed)
        { // Construct a new rotation matrix.
            Matrix4 mat = new Matrix4();
            mat.m00 = cos; mat.m02 = -sin;
            mat.m20 = sin; mat.m22 =  cos;
            mat.m_changed = true;
            return mat;
        }

        double r00 = (cos * m00) - (sin * m20);
        double r20 = (sin * m00) + (cos * m20);

        double r01 = (cos * m01) - (sin * m21);
        double r21 = (sin * m01) + (cos * m21);

        double r02 = (cos * m02) - (sin * m22);
        double r22 = (sin * m02) + (cos * m22);

        double r03 = (cos * m03) - (sin * m23);
        double r23 = (sin * m03) + (cos * m23);

        return new Matrix4(
            r00, r01, r02, r03,
            m10, m11, m12, m13,
            r20, r21, r22, r23,
            m30, m31, m32, m33);
    }

    /** Rotates the matrix on Z-axis in its local space. */
    public Matrix4 rotateZ(double angle)
    {
        // Post-multiplies by Rz(angle) with sin holding -sin(angle); only columns 0 and 1 change,
        // so a quarter turn maps the local X axis to the local Y axis.
        double cos = Math.cos(angle);
        double sin = Math.sin(-angle);
        if (!m_changed)
        { // Construct a new rotation matrix.
            Matrix4 mat = new Matrix4();
            mat.m00 = cos; mat.m01 = sin;
            mat.m10 = -sin; mat.m11 = cos;
            mat.m_changed = true;
            return mat;
        }

        double r00 = (cos * m00) - (sin * m01);
        double r01 = (sin * m00) + (cos * m01);

        double r10 = (cos * m10) - (sin * m11);
        double r11 = (sin * m10) + (cos * m11);

        double r20 = (cos * m20) - (sin * m21);
        double r21 = (sin * m20) + (cos * m21);

        double r30 = (cos * m30) - (sin * m31);
        double r31 = (sin * m30) + (cos * m31);

        return new Matrix4(
            r00, r01, m02, m03,
            r10, r11, m12, m13,
            r20, r21, m22, m23,
            r30, r31, m32, m33);
    }

    /** Rotates the matrix in the opposite direction of Z-axis, applying the rotation before it. */
    public Matrix4 invRotateZ(double angle)
    {
        // Pre-multiplies by Rz(-angle); only rows 0 and 1 change, including their translation
        // entries.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        if (!m_changed)
        { // Construct a new rotation matrix.
            Matrix4 mat = new Matrix4();
            mat.m00 = cos; mat.m01 = sin;
            mat.m10 = -sin; mat.m11 = cos;
            mat.m_changed = true;
            return mat;
        }

        double r00 = (cos * m00) + (sin * m10);
        double r10 = (cos * m10) - (sin * m00);

        double r01 = (cos * m01) + (sin * m11);
        double r11 = (cos * m11) - (sin * m01);

        double r02 = (cos * m02) + (sin * m12);
        double r12 = (cos * m12) - (sin * m02);

        double r03 = (cos * m03) + (sin * m13);
        double r13 = (cos * m13) - (sin * m03);

        return new Matrix4(
            r00, r01, r02, r03,
            r10, r11, r12, r13,
            m20, m21, m22, m23,
            m30, m31, m32, m33);
    }

    /** Rotates the matrix in its local space by the specified X, Y and Z angles. */
    public Matrix4 rotateXYZ(Vector3 v)
    {
        // sx, sy and sz are sines of the negated angles, matching the sign convention of rotateX,
        // rotateY and rotateZ; getRotationXYZ reads these same elements back.
        double sx = Math.sin(-v.x), sy = Math.sin(-v.y), sz = Math.sin(-v.z);
        double cx =  Math.cos(v.x), cy =  Math.cos(v.y), cz =  Math.cos(v.z);

        // Filling the matrix through set marks it changed, so this.mul below performs a full
        // product rather than a shortcut.
        Matrix4 mat = new Matrix4();
        mat.set(0, 0,  cy*cz);
        mat.set(0, 1,  cy*sz);
        mat.set(0, 2, -sy);
        mat.set(1, 0,  cz*sx*sy - cx*sz);
        mat.set(1, 1,  cx*cz + sx*sy*sz);
        mat.set(1, 2,  cy*sx);
        mat.set(2, 0,  cx*cz*sy + sx*sz);
        mat.set(2, 1, -(cz*sx) + cx*sy*sz);
        mat.set(2, 2,  cx*cy);

        // An unchanged matrix returns the built rotation directly instead of multiplying by the
        // identity.
        return m_changed ? this.mul(mat) : mat;
    }

    // Rotates the matrix by the opposite X, Y and Z angles, applying the rotation before it.
    public Matrix4 invRotate(Vector3 v)
    {
        // Builds a combined rotation from the positive angles and pre-multiplies it, unlike
        // rotateXYZ, which post-multiplies.
        double sx = Math.sin(v.x), sy = Math.sin(v.y), sz = Math.sin(v.z);
        double cx =  Math.cos(v.x), cy =  Math.cos(v.y), cz =  Math.cos(v.z);

        Matrix4 mat = new Matrix4();
        mat.set(0, 0,  cy*cz);
        mat.set(0, 1,  cz*sx*sy + cx*sz);
        mat.set(0, 2, -(cx*cz*sy) + sx*sz);
        mat.set(1, 0, -(cy*sz));
        mat.set(1, 1,  cx*cz - sx*sy*sz);
        mat.set(1, 2,  cz*sx + cx*sy*sz);
        mat.set(2, 0,  sy);
        mat.set(2, 1, -(cy*sx));
        mat.set(2, 2,  cx*cy);

        // mat is a fresh, unsealed matrix, so mulEq may modify it; the result is mat * this.
        return m_changed ? mat.mulEq(this) : mat;
    }

    /** Rotates the matrix in its local space by the specified versor. */
    public Matrix4 rotate(Versor rot)
    {
        // Goes through the axis-angle form, so the result matches rotate(axis, angle) for the
        // versor's axis and angle.
        AxisAngle axisAngle = rot.getAxisAngle();
        return rotate(axisAngle.axis, axisAngle.angle);
    }

    /** Rotates the matrix in its local space around the specified axis. */
    public Matrix4 rotate(Vector3 axis, double angle)
    {
        // Normalizes the axis here, since the sin/cos overload expects a unit vector.
        return rotate(axis.normalize(), Math.sin(angle), Math.cos(angle));
    }

    /** Rotates the matrix in its local space using the already computed sin+cos.
        Does not normalize the axis. */
    public Matrix4 rotate(Vector3 axis, double sin, double cos)
    {
        // These checks run only when assertions are enabled; otherwise a non-unit axis or a
        // mismatched sin/cos pair goes straight into the formula.
        assert Math.abs(axis.length() - 1) < 1e-10;
        assert Math.abs(sin * sin + cos * cos - 1) < 1e-10;

        double x = axis.x, y = axis.y, z = axis.z;
        // Snaps values within 1e-10 of ±1 so that quarter and half turns give exact zeros and
        // ones.
        double[] sc = correctSinCos(sin, cos);
        sin = sc[0]; cos = sc[1];

        // Rodrigues' rotation matrix; for axis (0, 0, 1) with sin 1 and cos 0, m10 = 1 and m01 =
        // -1, the same quarter turn as rotateZ(π/2).
        Matrix4 rot = new Matrix4();
        rot.set(0, 0, x*x + (1-(x*x))*cos);
        rot.set(1, 0, x*y*(1-cos) + z*sin);
        rot.set(2, 0, x*z*(1-cos) - y*sin);

        rot.set(0, 1, x*y*(1-cos) - z*sin);
        rot.set(1, 1, y*y + (1-(y*y))*cos);
        rot.set(2, 1, y*z*(1-cos) + x*sin);

        rot.set(0, 2, x*z*(1-cos) + y*sin);
        rot.set(1, 2, y*z*(1-cos) - x*sin);
        rot.set(2, 2, z*z + (1-(z*z))*cos);

        // Post-multiplies, so the rotation happens in this matrix's local space.
        return m_changed ? this.mul(rot) : rot;
    }

    /** Rotates the matrix by the rotation that turns the unit vector from into the unit vector to. */
    public Matrix4 rotate(Vector3 from, Vector3 to)
    {
        // Both inputs must already be unit length; the dot product is used directly as the cosine
        // of the angle between them.
        double cos = from.dot(to);
        // Parallel vectors need no rotation; clone returns an unsealed copy, even when this is
        // IDENTITY.
        if (Math.abs(cos - 1) < EPSILON) // Same direction.
            return clone();

        // The non-negative root limits the angle to 0 to π, with the direction carried by the
        // cross-product axis.
        double sin = Math.sqrt(1 - cos * cos);
        Vector3 axis;
        Vector3 cross = from.cross(to);

        // When sin is tiny the vectors are opposite, because the parallel case already returned,
        // and their cross product is too short to normalize.
        if (sin > EPSILON)
        {
            axis = cross.normalize();
        }
        else
        {
            // Opposite directions: calculate an arbitrary vector at right angles to this one.
            if (Math.abs(from.x) < EPSILON && Math.abs(from.y) < EPSILON)
                axis = new Vector3(1, 0, 0);
            else
                axis = new Vector3(-from.y, from.x, 0).normalize();
        }

        // IDENTITY is unchanged, so rotate returns a new matrix and never touches the sealed
        // shared instance.
        Matrix4 rot = IDENTITY.rotate(axis, sin, cos);

        return m_changed ? this.mul(rot) : rot;
    }

    /** Transforms the normal using this matrix and normalizes it. */
    public Vector3 transformNormal(Vector3 n)
    {
        // Multiplies n as a row vector by the upper 3x3 block, which applies its transpose; the
        // translation is ignored and the result is rescaled to unit length.
        double x = n.x, y = n.y, z = n.z;
        return new Vector3(
            x*m00 + y*m10 + z*m20,
            x*m01 + y*m11 + z*m21,
            x*m02 + y*m12 + z*m22).normalize();
    }

    /** Snaps all components that are close to 0 or ±1 to those values. */
    public Matrix4 round()
    {
        // Applies the scalar round helper to every element; the result is a new matrix marked
        // changed, even when it snaps to the identity.
        double r00, r01, r02, r03;
        double r10, r11, r12, r13;
        double r20, r21, r22, r23;
        double r30, r31, r32, r33;
        r00  = round(m00); r01  = round(m01); r02  = round(m02); r03  = round(m03);
        r10  = round(m10); r11  = round(m11); r12  = round(m12); r13  = round(m13);
        r20  = round(m20); r21  = round(m21); r22  = round(m22); r23  = round(m23);
        r30  = round(m30); r31  = round(m31); r32  = round(m32); r33  = round(m33);
        return new Matrix4(
            r00, r01, r02, r03,
            r10, r11, r12, r13,
            r20, r21, r22, r23,
            r30, r31, r32, r33);
    }

    /**
     * Restores the identity and clears m_changed, so later operations regain the shortcuts; sealed
     * matrices throw.
     */
    public Matrix4 setIdentity()
    {
        if (m_sealed)
            throw new IllegalStateException("matrix has been sealed");

        // An unchanged matrix already holds the identity, so the writes are skipped.
        if (m_changed)
        {
            m00 = 1; m01 = 0; m02 = 0; m03 = 0;
            m10 = 0; m11 = 1; m12 = 0; m13 = 0;
            m20 = 0; m21 = 0; m22 = 1; m23 = 0;
            m30 = 0; m31 = 0; m32 = 0; m33 = 1;
            m_changed = false;
        }
        return this;
    }

    /**
     * False means the matrix is known to be the identity; true does not prove that it differs from
     * it.
     */
    public boolean isChanged()
    {
        return m_changed;
    }

    /** Creates a look-at matrix. */
    public static Matrix4 lookAt(Vector3 eye, Vector3 center, Vector3 up)
    {
        // Direction from eye toward center; the check below relies on normalize returning a
        // non-finite vector when eye and center coincide.
        Vector3 dir = center.sub(eye).normalize();
        // The returned IDENTITY is shared and sealed, so callers that want to modify it must
        // unseal or clone it first.
        if (!dir.isFinite()) // Eye and center coincide.
            return Matrix4.IDENTITY;

        // Right axis from dir × up; yAxis is then built from xAxis and dir so the three axes are
        // mutually perpendicular.
        Vector3 xAxis = dir.cross(up.normalize()).normalize();
        Vector3 yAxis = xAxis.normalize().cross(dir);

        // Rows are right, up and -dir, so the view looks down its local -Z; for eye (0, 0, 5),
        // center at the origin and up (0, 1, 0), this block is the identity.
        Matrix4 view = new Matrix4(
            xAxis.x, xAxis.y, xAxis.z, 0,
            yAxis.x, yAxis.y, yAxis.z, 0,
           -dir.x, -dir.y, -dir.z, 0,
            0,      0,      0,      1);

        // Moves eye to the origin and then rotates; in the example above the origin maps to (0, 0,
        // -5).
        return view.mul(IDENTITY.translate(eye.negate()));
    }

    /**
     * Snaps |x| < 1e-10 to 0 and values within 1e-10 of ±1 to exactly ±1, keeping the sign;
     * anything else is returned unchanged.
     */
    private static double round(double x)
    {
        double abs = Math.abs(x);

        if (abs < 1e-10)
            return 0;

        if (Math.abs(abs - 1) < 1e-10)
            return Math.copySign(1, x);

        return x;
    }

    /**
     * Cosine is tested before sine, so a pair such as (1e-6, 0.9999999999995) becomes exactly (0,
     * 1); only values past ±0.9999999999 are snapped, and the sign of the other component is not
     * kept.
     */
    private static double[] correctSinCos(double s, double c)
    {
        return c > +0.9999999999 ? new double[] { 0, 1 }
             : c < -0.9999999999 ? new double[] { 0, -1 }
             : s > +0.9999999999 ? new double[] { 1, 0 }
             : s < -0.9999999999 ? new double[] { -1, 0 }
             : new double[] { s, c };
    }
}
