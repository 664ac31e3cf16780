/*
 * Defines the checked failures raised while reading events from an OFMLObjectIterator, with one
 * subclass per kind of failure: an unsupported object class, no events left, a ']' met where a
 * value was wanted, a wrong event type, a number out of range, or a string rejected by a predicate
 * or decoder. Each subclass passes a message, or a pattern with arguments, to EAIException.
 */
package egr.eai.ofml;

import egr.eai.exceptions.EAIException;

public abstract class OFMLObjectIteratorException extends EAIException
{
	private static final long serialVersionUID = 8840120367898492753L;

	protected OFMLObjectIteratorException(String msg) {
		super(msg);
	}

	protected OFMLObjectIteratorException(String msg, Object... args) {
		super(msg, args);
	}
	
	public static final class InvalidData extends OFMLObjectIteratorException
	{
		private static final long serialVersionUID = -5855612762244521693L;
	
		/**
		 * The message is only the fully qualified name of the rejected class; for example, a Long
		 * element gives "java.lang.Long".
		 */
		public InvalidData(Class<?> cls) {
			super(cls.getName());
		}
	}
		
	public static final class EndOfData extends OFMLObjectIteratorException
	{
		private static final long serialVersionUID = -5855612762244521693L;
		
		public EndOfData(String msg) {
			super(msg);
		}

		public EndOfData(String msg, Object... args) {
			super(msg, args);
		}
	}
		
	/**
	 * Thrown when a typed read meets ']' instead of a value, so callers can tell the end of a list
	 * apart from a plain TypeMismatch.
	 */
	public static final class EndOfSequence extends OFMLObjectIteratorException
	{
		private static final long serialVersionUID = -4226026040974614456L;
		
		public EndOfSequence(String msg) {
			super(msg);
		}

		public EndOfSequence(String msg, Object... args) {
			super(msg, args);
		}
	}
	
	public static final class TypeMismatch extends OFMLObjectIteratorException
	{
		private static final long serialVersionUID = -7388386710801661877L;
		
		public TypeMismatch(String msg) {
			super(msg);
		}

		public TypeMismatch(String msg, Object... args) {
			super(msg, args);
		}
	}
	
	public static final class OutOfRange extends OFMLObjectIteratorException
	{
		private static final long serialVersionUID = -8612008164926704545L;
		
		/**
		 * The caller's description fills the "%s" of the pattern, so a what of "count" yields
		 * "count: out of range".
		 */
		public OutOfRange(String what) {
			super("%s: out of range", what);
		}
	}
	
	public static final class InvalidValue extends OFMLObjectIteratorException
	{
		private static final long serialVersionUID = 658553501750071032L;
		
		public InvalidValue(String what) {
			super("%s: invalid value", what);
		}
		
		public InvalidValue(String what, String msg) {
			super("%s: %s", what, msg);
		}
	}
}
