package egr.eai.jrt;

import java.lang.reflect.Method;

/**
 * Loader for OFML class libraries.
 *
 *
 */
public interface IBaseLibClassLoader extends IOFMLClassLoader
{

	/**
	 * Get a {@code Method} object for the specified class, name and argument types.<br/>
	 * OFMLEncoder, OFMLDecoder and subclasses of JVMObject as well as primitive types and strings
	 * are substituted for the corresponding java types.
	 * 
	 * @param clazz		The class to get the method from
	 * @param name		The name of the method
	 * @param argTypes		The argument types
	 * 
	 * @return The method object; never {@code null}.
	 */
	Method getMethod(Class<?> clazz, String name, final Object... argTypes)
		throws
		JRTMethodNotFoundException;

	/**
	 * Get the built-in encoder object for the specified type.<br/>
	 * This function only resolves builtin encoders (known at compile-time).
	 * 
	 * @return			The encoder or {@code null} if there is no built-in encoder for this type.
	 */
	IJRTEncoder<?> getEncoder(Class<?> to);

	/**
	 * Get the built-in decoder object for the specified type.<br/>
	 * This function only resolves built-in decoders (known at compile-time).
	 * 
	 * @return							The decoder, never {@code null}.
	 */
	<T> IJRTDecoder<T> getDecoder(Class<T> from);

}
