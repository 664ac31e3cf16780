/*
 * Wraps an IOException from a file lock in an unchecked exception, so lock and unlock calls can
 * pass it on without declaring it.
 */
package egr.eai.fw.fscache;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Thrown by the lock and unlock methods of a file-backed read-write lock, which may not throw a
 * checked exception, when the file lock fails; {@link #getCause()} is that I/O error.
 */
public class ReadWriteFileLockException extends UncheckedIOException
{
	/** Serial version UID. */
	private static final long serialVersionUID = -2265061390251873811L;

	public ReadWriteFileLockException(IOException cause) {
		super(cause);
	}
}
