package egr.eai.fw;

import egr.eai.exceptions.PropertyValueException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.types.Property;
import egr.generic.NullArgumentException;

import java.util.Collection;
import java.util.Optional;

/**
 * Properties "feature set".
 */
public interface IAppProperties
{
    /**
     * Returns a single-valued property.
     * 
     * @param key
     *            the property key
     * @return the property as an Optional value
     */
    public Optional<String> getProperty(String key);

    /**
     * Returns a single-valued property.
     * 
     * @param key
     *            the property key
     * @param defaultValue
     *            the default value used when the property is missing, may be {@code null}
     * @return the property value or the default value
     */
    public String getProperty(String key, String defaultValue);

    /**
     * Sets a single-valued property.
     * 
     * @param key
     *            the property key
     * @param value
     *            the value, may be {@code null}
     * @throws ReadOnlyPropertyException is thrown when the property deals with a read-only value
     */
    public void setProperty(String key, String value) throws ReadOnlyPropertyException;

    /**
     * Returns all property values with the given key.
     * 
     * @param key
     *            the property key
     * @return a List of properties
     */
    public Collection<Property> getProperties(String key);

    /**
     * Sets a collection of properties.
     * 
     * @param properties
     *            are the properties
     * @throws ReadOnlyPropertyException is thrown when any property deals with a read-only value
     */
    public void setProperties(Collection<Property> properties) throws ReadOnlyPropertyException;

    /**
     * Deletes a single-valued property with the given key.
     * 
     * @param key
     *            the property key
     * @throws ReadOnlyPropertyException is thrown when the property deals with a read-only value
     */
    public void clearProperty(String key) throws ReadOnlyPropertyException;

    /**
     * Deletes all multi-valued properties with the given key.
     * 
     * @param key
     *            the property key
     * @throws ReadOnlyPropertyException is thrown when any property deals with a read-only value
     */
    public void clearProperties(String key) throws ReadOnlyPropertyException;

    /**
     * Determines whether a property value is dynamic or not. Dynamic means that the value can be changed at runtime.
     * 
     * @param key
     *            the property key
     * @return true when the property is dynamic; false otherwise
     */
    public boolean isDynamicProperty(String key);

    /**
     * Checks whether a property value turns {@code true} or not.
     * 
     * @param key
     *            the property key
     * @return if <code>true</code> then <code>true</code> else <code>false</code>
     * @throws PropertyValueException
     *             when the property value neither turns {@code true} or {@code false}.
     */
    public boolean isPropertyTrue(String key) throws PropertyValueException;

    /**
     * Checks whether a property value turns {@code false} or not.
     * 
     * @param key
     *            the property key
     * @return if <code>true</code> then <code>false</code> else <code>true</code>
     * @throws PropertyValueException
     *             when the property value neither turns {@code true} or {@code false}.
     */
    public boolean isPropertyFalse(String key) throws PropertyValueException;

    /**
     * A property value has been changed.
     * 
     */
    public static class ChangeEvent extends Event
    {
        /**
         * Fixed so serialized change events stay compatible across builds.
         */
        private static final long serialVersionUID = -9209561402934912993L;

        /**
         * Only the key travels with the event. The old and new values do not, so a listener must
         * read the current value back from the properties.
         */
        private final String m_key;

        /**
         * Inherits consume() from Event, so one listener can mark the change as handled for the
         * listeners after it.
         */
        public ChangeEvent(String key)
        {
            // Only null is rejected; an empty key is accepted as it is.
            if (key == null)
                throw new NullArgumentException("key");

            m_key = key;
        }

        /**
         * Gets the property key.
         * 
         * @return the key
         */
        public String getKey()
        {
            return m_key;
        }
    }
}
