package egr.eai.jrt;

/**
 * Internal object interpreter.
 * 
 * A JRT interpreter is used to decode an internal (Jython) object into a Java JRT object.
 * 
 *
 * @param <T>				The Java JRT object type.
 */
public interface IJRTDecoder<T>
{
	/**
	 * @return	The Java JRT object type that the decoder produces.
	 */
	Class<T> getType();

	/**
	 * Decode an internal (Jython) object to a Java JRT object.
	 * 
	 * @param ctx	The context that an argument is to be passed to.
	 * @param obj	The object to decode.
	 * 
	 * @return		A Java JRT object.
	 * 
	 * @throws NullPointerException		If {@code ctx} is {@code null}.
	 * @throws ClassCastException	If {@code obj} has the wrong internal type.
	 * @throws IllegalArgumentException	If {@code obj} is invalid.
	 * @throws ArithmeticException 	If a geometry calculation failed.
	 */
	T decode(IJRTContext ctx, Object obj)
		throws
		NullPointerException,
		ClassCastException,
		IllegalArgumentException,
		ArithmeticException;
}
