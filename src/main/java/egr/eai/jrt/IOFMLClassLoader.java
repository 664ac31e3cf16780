package egr.eai.jrt;

import egr.eai.ofml.Name;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * Interface of OFML Class loaders (for JRT classes and resources).
 *
 *
 */
public interface IOFMLClassLoader
{

	/**
	 * @return		The Java ClassLoader object that loads the classes of this class loader.
	 */
	ClassLoader getJavaClassLoader();

	/**
	 * @return		The id of this class loader.
	 */
	UUID getId();

	/**
	 * Get the parent class loader.
	 *
	 * @return		The parent class loader or {@code null} if there is no parent.
	 */
	IOFMLClassLoader getParentLoader();

	/**
	 * @return		A list of all directories containing the class files needed for this loader.
	 */
	List<Path> getClassPath();

	/**
	 * Get a Java class object for the specified OFML class name.
	 *
	 * @param className									The OFML class name.
	 *
	 * @return											The Java Class object.
	 *
	 * @throws JRTClassNotFoundException				If the class was not found.
	 */
	Class<?> getClass(Name className)
		throws
		JRTClassNotFoundException;

	/**
	 * Get a Java class object using the OFML class name.<br/>
	 *
	 * @param className									The OFML class name.
	 *
	 * @return											The Java Class object.
	 *
	 * @throws JRTClassNotFoundException				If the class was not found.
	 */
	Class<?> getClass(String className)
		throws
		JRTClassNotFoundException;

}
