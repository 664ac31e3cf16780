package egr.eai.jrt;

/**
 * Internal object encoder.
 * 
 * A JRT encoder is used to encode a Java JRT object to an internal (Jython) object.
 * 
 *
 * @param <T>				The Java JRT object type.
 */
public interface IJRTEncoder<T>
{
	/**
	 * @return	The Java JRT object type that the encoder accepts.
	 */
	Class<T> getType();

	/**
	 * Encode a Java JRT object to an internal (Jython) object.
	 * 
	 * @param ctx	The context that an argument is to be passed to.
	 * @param obj	The object to encode.
	 * 
	 * @return		An internal (Jython) object.
	 * 
	 * @throws NullPointerException			If {@code ctx} or {@code obj} is {@code null}.
	 * @throws ClassCastException			If {@code obj} has the wrong internal type.
	 * @throws IllegalArgumentException		If {@code obj} is invalid.
	 */
	Object encode(IJRTContext ctx, T obj)
		throws
		NullPointerException,
		ClassCastException,
		IllegalArgumentException;

	/**
	 * Encode an unknown Java JRT object to an internal (Jython) object.
	 * 
	 * @param ctx	The context that an argument is to be passed to.
	 * @param obj	The object to encode.
	 * 
	 * @return		An internal (Jython) object.
	 * 
	 * @throws NullPointerException			If {@code ctx} is {@code null}.
	 * @throws ClassCastException			If {@code obj} is incompatible with the {@link #getType()} of this encoder.
	 * @throws IllegalArgumentException		If {@code obj} is invalid.
	 */
	Object encodeChecked(IJRTContext ctx, Object obj)
		throws
		ClassCastException,
		NullPointerException,
		IllegalArgumentException;
}
