/*
 * Command exception built from a plain message or a format string with arguments.
 */
package egr.esc;

class UnknownCommandException extends CommandException {
  UnknownCommandException(String msg)
  { super(msg); }
  UnknownCommandException(String fmt, Object... args)
  { super(fmt, args); }
}
