package egr.eai.jrt;

import egr.eai.ofml.IOFMLContext;
import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.Name;
import egr.eai.ofml.ObjectPath;
import egr.eai.types.Vector3;
import egr.eai.util.CatalogId;

/**
 * OFML JRT file execution context.
 *
 *
 */
public interface IJRTContext
{
	/**
	 * @return The context id of this context.
	 */
	String getContextId();

	/**
	 * @return The OFML context associated with this context.
	 */
	IOFMLContext getOFMLContext();

	/**
	 * High-level object request without any constraints, except that the object must be listed in the structure tree.<br/>
	 * 
	 * This function may be used when retrieving the absolute position in the structure tree (usually needed in factory object creation methods).<br/>
	 * If you need a state-independent object path then use {@link #getPath} after retrieving all the necessary parts of the JVM object.
	 *
	 * @param path		The state-independent object path (high-level object path).
	 *
	 * @return The corresponding JVM object (JVM interface).
	 */
	Object getOFMLObject(ObjectPath path);

	/**
	 * Get the full, state-independent object path from the specified JVM object handle.<br/>
	 * This function can be used to create high-level object requests ("object stubs").
	 *
	 * @param jvmobject The JVM object handle (JVM interface).
	 *
	 * @return The object path of the specified JVM object.
	 */
	ObjectPath getPath(Object jvmobject);

	/**
	 * Create a new scene.<br/>
	 * <i>Execution is synchronous</i>, i.e. this call blocks until the scene is initialized and any error has been reported by the script.<br/>
	 * 
	 * If {@code sceneName} is {@code null}, then the class name of the scene container object will be used.<br/>
	 * Otherwise (if {@code sceneName} is specified), then this name will be used.
	 *
	 * @param catalogId		Id of the catalog to get the scene class from.
	 * @param className		Class name of the scene container.
	 * @param sceneContainerName		Object name of the scene root.
	 *
	 * @throws JRTClassNotFoundException		If the class does not exist in the specified catalog.
	 * @throws JRTInstantiationException		If the creation of the scene fails.
	 * @throws JRTMethodNotFoundException		If a required method was not found.
	 * @throws JRTMethodInvocationException		If a method raised an error.
	 * @throws InvalidJRTResultException		The script returned invalid result types.
	 * @throws InvalidOFMLResultException		An OFML function returned invalid result types.
	 *
	 * @return The object path of the newly created scene. A valid path is always returned (if no exception is thrown).
	 */
	ObjectPath createScene(CatalogId catalogId, Name className, String sceneContainerName)
		throws
		JRTClassNotFoundException,
		JRTInstantiationException,
		JRTMethodNotFoundException,
		JRTMethodInvocationException,
		InvalidJRTResultException,
		InvalidOFMLResultException;

	/**
	 * Create a new object.<br/>
	 * 
	 * <i>Execution is synchronous</i>, i.e. this call blocks until the object is initialized and any error has been reported by the script.
	 *
	 * @param catalogId			Id of the catalog to get the object from.
	 * @param className			Class name of the object to be created.
	 * @param father			Parent of the object.
	 * @param positionValid		Whether {@code position} is valid.
	 * @param position			The position of the object.
	 * @param name				The object name.
	 * @param initParams		The parameters to be passed to the object initialize method.
	 *
	 * @return The object path of the newly created object.
	 */
	ObjectPath createObject(CatalogId catalogId, Name className, ObjectPath father, boolean positionValid, Vector3 position, String name, Object... initParams);

	/**
	 * Call a method on a persistently stored object.<br/>
	 * 
	 * The return value of the method will be converted to the specified Java class.
	 * 
	 * @param returnType	The Java class to convert the return type to.
	 * @param path			The object path to invoke the method on.
	 * @param method		The name of the method to invoke.
	 * @param args			The arguments to pass to the function.
	 * 
	 * @return The return value of the method, converted to the specified Java class.
	 */
	<T> T callObject(Class<T> returnType, ObjectPath path, String method, Object... args);

}
