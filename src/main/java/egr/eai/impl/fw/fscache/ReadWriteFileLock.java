/*
 * Implements ReadWriteLock so that each acquisition takes an in-process lock first and then a lock
 * on the whole file through the channel: a shared file lock for read and an exclusive one for
 * write. One FileLock serves all holders and is tracked by a reference count shared by the read
 * and write views. The first acquisition creates the FileLock with its own mode, later ones only
 * raise the count, and the last unlock releases the FileLock. Interruptible, timed and condition
 * operations are not supported.
 */
package egr.eai.impl.fw.fscache;

import egr.eai.fw.fscache.ReadWriteFileLockException;
import egr.generic.IntHolder;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

//-----------------------------------------------------------------------------
//	Class:		ReadWriteFileLock
//-----------------------------------------------------------------------------
/******************************************************************************
*
*	Combines a ReadWriteLock with a FileLock, when called upon to obtain a
*	read or write lock it obtains a shared or exclusive lock resp. on the
*	lock file.
*
*	This is a multi-lock because the ReadWriteLock may also be used by
*	clients.
*
******************************************************************************/
final class ReadWriteFileLock
implements ReadWriteLock
{
    //-------------------------------------------------------------------------
    //	Private variables
    //-------------------------------------------------------------------------

    private final FileChannel m_channel;
    /**
     * Either a fresh ReentrantReadWriteLock or a lock passed in by the caller, so other code can
     * take the same lock.
     */
    private final ReadWriteLock m_localLock;
    private final RWLock m_readLock;
    private final RWLock m_writeLock;
    /**
     * Number of current holders of m_channelLock; its monitor also guards m_channelLock.
     */
    private final IntHolder m_channelLockCount;
    /**
     * Null while no holder exists; its mode is fixed by whichever acquisition created it.
     */
    private FileLock m_channelLock;


    //-------------------------------------------------------------------------
    //	Constructors
    //-------------------------------------------------------------------------

    ReadWriteFileLock(final FileChannel ch)
    {
        super();

        m_channel = ch;
        m_localLock = new ReentrantReadWriteLock();
        m_readLock = new RWLock(m_localLock.readLock(), /* shared */ true);
        m_writeLock = new RWLock(m_localLock.writeLock(), /* shared */ false);
        m_channelLockCount = new IntHolder();
    }


    ReadWriteFileLock(
        final FileChannel ch,
        final ReadWriteLock lock)
    {
        super();

        m_channel = ch;
        // Uses the caller's lock as the in-process part, so code holding that lock directly and
        // holders of these views exclude each other in the same way.
        m_localLock = lock;
        m_readLock = new RWLock(m_localLock.readLock(), /* shared */ true);
        m_writeLock = new RWLock(m_localLock.writeLock(), /* shared */ false);
        m_channelLockCount = new IntHolder();
    }


    //-------------------------------------------------------------------------
    //	Public methods
    //-------------------------------------------------------------------------

    public Lock readLock()
    {
        return m_readLock;
    }


    public Lock writeLock()
    {
        return m_writeLock;
    }


    //-------------------------------------------------------------------------
    //	Private methods
    //-------------------------------------------------------------------------

    private void lockFile(final boolean shared)
    {
        try {
            // Several readers can hold the local read lock at once, so this monitor serializes
            // them. Only the first creates the FileLock, because FileChannel rejects a second
            // overlapping lock within one JVM.
            synchronized (m_channelLockCount) {
                if (m_channelLock == null) {
                    // Covers the whole file, from position 0 over Long.MAX_VALUE bytes, and blocks
                    // while another process holds a conflicting lock, keeping the monitor held
                    // meanwhile.
                    m_channelLock = m_channel.lock(0, Long.MAX_VALUE, shared);
                }
                ++m_channelLockCount.value;
            }
        }
        catch (IOException e) {
            throw new ReadWriteFileLockException(e);
        }
    }


    private boolean tryLockFile(final boolean shared)
    {
        try {
            synchronized (m_channelLockCount) {
                if (m_channelLock == null) {
                    // Returns null at once if another process holds a conflicting lock; the count
                    // then stays unchanged.
                    m_channelLock = m_channel.tryLock(0, Long.MAX_VALUE, shared);
                    if (m_channelLock == null) {
                        return false;
                    }
                }
                ++m_channelLockCount.value;
            }
            return true;
        }
        catch (IOException e) {
            throw new ReadWriteFileLockException(e);
        }
    }


    private void unlockFile()
    {
        try {
            synchronized (m_channelLockCount) {
                // The count must be balanced by earlier successful lock or tryLock calls; only the
                // drop to zero releases the file lock.
                if (--m_channelLockCount.value == 0) {
                    m_channelLock.release();
                    m_channelLock = null;
                }
            }
        }
        catch (IOException e) {
            throw new ReadWriteFileLockException(e);
        }
    }


    //-------------------------------------------------------------------------
    //	Private classes
    //-------------------------------------------------------------------------

    private class RWLock
    implements Lock
    {
        private final Lock m_localLock;
        /**
         * True makes file acquisitions through this view shared; false makes them exclusive.
         */
        private final boolean m_shared;


        RWLock(
            final Lock localLock,
            final boolean shared)
        {
            super();

            m_localLock = localLock;
            m_shared = shared;
        }


        public void lock()
        {
            // The in-process lock is always taken before the file lock, and unlock releases them
            // in the reverse order.
            m_localLock.lock();

            try {
                lockFile(m_shared);
            }
            catch (RuntimeException e) {
                // If the file lock fails, the local lock is released so a failed lock() leaves
                // nothing held.
                m_localLock.unlock();
                throw e;
            }
        }


        public void lockInterruptibly()
        throws InterruptedException
        {
            // Only blocking lock() and the untimed tryLock() are supported.
            throw new UnsupportedOperationException();
        }


        public boolean tryLock()
        {
            if (!m_localLock.tryLock()) {
                return false;
            }

            // ok stays false on an exception as well, so the finally block drops the local lock
            // for both a refused and a failed file lock.
            boolean ok = false;
            try {
                ok = tryLockFile(m_shared);
            }
            finally {
                if (!ok) {
                    m_localLock.unlock();
                }
            }
            return ok;
        }


        public boolean tryLock(final long timeout, final TimeUnit unit)
        throws InterruptedException
        {
            throw new UnsupportedOperationException();
        }


        public void unlock()
        {
            // The file count is decremented while this thread still holds the local lock.
            unlockFile();
            m_localLock.unlock();
        }


        public Condition newCondition()
        {
            // Conditions are not offered, since waiting on one would not release the file lock.
            throw new UnsupportedOperationException();
        }
    }
}
