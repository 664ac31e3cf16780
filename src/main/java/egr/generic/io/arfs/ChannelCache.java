package egr.generic.io.arfs;

import egr.generic.LRUCache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The class to maintain a LRU cache of file channels.
 */
final class ChannelCache {
    // +----------------------+----------------------------------------
    // | Instance Variables   |
    // +----------------------+

    /**
     * The least recent used cache for this cache.
     */
    private final LRUCache<Key, SeekableByteChannel> m_lruCache;
    /**
     * Serial used for key of file channel.
     */
    private final AtomicLong m_serial = new AtomicLong();


    // +--------------+--------------------------------------------------
    // | Constructors |
    // +--------------+

    /**
     * Creates an instance of the class.
     *
     * @param capacity the capacity of the cache.
     */
    ChannelCache(final int capacity) {
        m_lruCache = new LRUCache<>(capacity, false) {
            @Override
            protected SeekableByteChannel create(final Key key) {
                try {
                    // Opened with no options, so the channel is read-only.
                    return Files.newByteChannel(key.path());
                } catch (final IOException ex) {
                    // create cannot throw a checked exception, so the IOException is wrapped here
                    // and unwrapped again by acquire, release and remove.
                    throw new UncheckedIOException(ex);
                }
            }

            @Override
            protected void entryRemoved(final EvictReason reason,
                                        final Key key,
                                        final SeekableByteChannel channel) {
                try {
                    // The channel is closed once the cache drops its entry, so callers must not
                    // keep using a channel after removing its key.
                    channel.close();
                } catch (final IOException ex) {
                    // A failed close reaches the caller wrapped the same way as a failed open.
                    throw new UncheckedIOException(ex);
                }
            }
        };
    }


    // +----------------+------------------------------------------------
    // | Package method |
    // +----------------+

    /**
     * Gets a new key for specified entry path {@code path}.
     *
     * @param path the key object to be queried.
     * @return the new {@link Key} object created by this cache.
     */
    Key getNewKey(final Path path) {
        // Record equality includes the serial, so every call yields a key unequal to all earlier
        // ones, even for the same path, and each key maps to its own channel rather than sharing
        // one per path.
        return new Key(path, m_serial.incrementAndGet());
    }

    /**
     * Acquires the channel that associates with specified {@code key}.
     *
     * @param key the key to the channel to be retrieved.
     * @return the {@link SeekableByteChannel} object that is maintained by this
     *         cache.
     * @throws IOException when {@link IOException} is caught. The cause
     *         exception {@link IOException}.
     */
    SeekableByteChannel acquire(final Key key) throws IOException {
        try {
            return m_lruCache.acquire(key);
        } catch (final UncheckedIOException ex) {
            // Unwrap the cause exception and rethrow it.
            throw ex.getCause();
        }
    }

    /**
     * Returns the specified {@code channel} to the cache.
     *
     * @param channel the file channel to be returned to the cache.
     * @throws IOException when {@link IOException} is caught.
     */
    void release(final SeekableByteChannel channel) throws IOException {
        try {
            m_lruCache.release(channel);
        } catch (final UncheckedIOException ex) {
            // The cause is rethrown as the checked IOException this method declares, matching
            // acquire and remove.
            throw ex.getCause();
        }
    }

    /**
     * Removes the channel that associates with specified {@code key}
     * from the cache.
     *
     * @param key the key to the channel to be removed.
     * @return the file channel associated with {@code key}.
     * @throws IOException when {@link IOException} is caught. The cause
     *         exception {@link IOException}.
     */
    SeekableByteChannel remove(final Key key) throws IOException {
        try {
            return m_lruCache.remove(key);
        } catch (final UncheckedIOException ex) {
            // Unwrap the cause exception and rethrow it.
            throw ex.getCause();
        }
    }


    // +-------------+---------------------------------------------------
    // | Nested type |
    // +-------------+

    /**
     * Key to cached {@code ChannelCache} entry.
     */
    record Key(Path path, long serial) {}
}
