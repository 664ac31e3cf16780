package egr.eai.impl.project.store;

import egr.eai.exceptions.ArgumentException;
import egr.eai.project.store.PermissionDeniedException;

/**
 * General type covering all exceptions that may occur preparing an update transaction.
 */
abstract class UpdateTransactionException extends Exception
{
  /** Throws the exception wrapped in this (let called unchecked). */
  abstract RuntimeException rethrow() throws ArgumentException, PermissionDeniedException;
  /** Creates an UTE object wrapping the given argument exception. */
  static UpdateTransactionException get(final ArgumentException exception)
  {
    // rethrow never returns normally. Its RuntimeException return type lets a caller write "throw
    // e.rethrow();" so the compiler sees the path end.
    return new UpdateTransactionException() {
      @Override
      RuntimeException rethrow() throws ArgumentException { throw exception; }
    };
  }
  /** Creates an UTE object wrapping the given permission denied exception. */
  static UpdateTransactionException get(final PermissionDeniedException exception)
  {
    return new UpdateTransactionException() {
      @Override
      RuntimeException rethrow() throws PermissionDeniedException { throw exception; }
    };
  }
}
