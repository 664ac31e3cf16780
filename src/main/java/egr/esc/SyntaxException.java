/*
 * Command exception raised for malformed command lines: unknown options, missing or extra
 * arguments.
 */
package egr.esc;

class SyntaxException extends CommandException {
  SyntaxException(String msg)
  { super(msg); }
  SyntaxException(String fmt, Object... args)
  { super(fmt, args); }
}
