/*
 * Adapts a JDK MessageDigest to Checksum: updates go to the digest, getValueBits returns the
 * finished digest bytes, and clone duplicates the digest state so one shared prefix can be
 * finished several ways.
 */
package egr.epr;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public final class MDChecksum extends Checksum
{
    private final MessageDigest m_md;

    public MDChecksum(MessageDigest md)
    {
        m_md = Objects.requireNonNull(md);
    }

    @Override
    public MDChecksum clone() throws CloneNotSupportedException
    {
        return new MDChecksum((MessageDigest) m_md.clone());
    }

    @Override
    public boolean isCloneSupported()
    {
        // Result of a trial clone() is cached per MessageDigest class name.

        return s_cloneable.computeIfAbsent(m_md.getClass().getName(), (cn) -> {
            try {
                m_md.clone();
                return true;
            }
            catch (CloneNotSupportedException e) {
                return false;
            }
        });
    }

    /**
     * Shared by all instances. The trial clone copy is thrown away, so m_md's state is untouched.
     */
    private static final ConcurrentHashMap<String, Boolean> s_cloneable = new ConcurrentHashMap<>();

    @Override
    public void update(ByteBuffer buffer)
    {
        m_md.update(buffer);
    }

    @Override
    public byte[] getValueBits()
    {
        // MessageDigest.digest() also resets the digest, so a second call with no updates in
        // between hashes empty input.
        return m_md.digest();
    }

    @Override
    public void update(int b)
    {
        m_md.update((byte) b);
    }

    @Override
    public void update(byte[] b, int off, int len)
    {
        m_md.update(b, off, len);
    }

    @Override
    public long getValue()
    {
        // Only the byte form is supported; callers use getValueBits.
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset()
    {
        m_md.reset();
    }
    
}
