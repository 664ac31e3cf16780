/*
 * Keeps application properties in a map from key to an entry holding one or more values and the
 * level they were set at, and guards every read and write with the object's monitor. Public
 * setters first go through checkDynamic, which rejects any existing key not at the Dynamic level.
 * They then go through setValues, which alone changes the map and rejects any non-Hardcoded write
 * over a Hardcoded entry. Subclasses load values at other levels through the protected
 * setProperty. An empty value list removes a key, so every stored entry has at least one value,
 * and the single-value getters read the first one.
 */
package egr.eai.fw.app;

import egr.eai.exceptions.PropertyValueException;
import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.IAppProperties;
import egr.eai.fw.IApplication;
import egr.eai.fw.LogFacility;
import egr.eai.types.AppPropLevel;
import egr.eai.types.Property;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The application properties. Each key holds one or more values and the level it was set at: a
 * property set at {@link AppPropLevel#Hardcoded} level is read-only, and only a property at
 * {@link AppPropLevel#Dynamic} level, or a new one, may be changed at runtime.
 */
public class AppProperties implements IAppProperties
{
    /**
     * The log facility of the application properties.
     */
    protected static final class LOG_FACILITY
    {
        /**
         * Created when the holder class is first initialized, so the facility is looked up once,
         * on the first call to get.
         */
        private static final LogFacility s_facility = LogFacility.get(LOG_FACILITY.class);

        private LOG_FACILITY() { }

        public static LogFacility get() { return s_facility; }
    }

    /**
     * values keeps the order the values were given in; index 0 is what getProperty returns.
     */
    private record Entry(List<String> values, AppPropLevel level) { }

    private final IApplication m_app;
    private final Map<String, Entry> m_props = new HashMap<>();

    protected AppProperties(IApplication app)
    {
        if (app == null)
            throw new NullArgumentException("app");
        m_app = app;
    }

    protected final IApplication getApp()
    {
        return m_app;
    }

    /**
     * Sets a property at the given level; a null value deletes it.
     *
     * @return true if the values of the property changed
     * @throws ReadOnlyPropertyException if the property is hard-coded and the level is not
     */
    protected synchronized boolean setProperty(String key, String value, AppPropLevel level)
        throws ReadOnlyPropertyException
    {
        // Null becomes an empty list, which setValues reads as a removal; removing a key that does
        // not exist returns false.
        return setValues(key, value == null ? List.of() : List.of(value), level);
    }

    @Override
    public synchronized Optional<String> getProperty(String key)
    {
        final Entry e = m_props.get(key);
        // Only the first value is returned; get(0) cannot fail because no entry is ever stored
        // with an empty list.
        return e == null ? Optional.empty() : Optional.of(e.values.get(0));
    }

    @Override
    public String getProperty(String key, String defaultValue)
    {
        return getProperty(key).orElse(defaultValue);
    }

    @Override
    public synchronized void setProperty(String key, String value) throws ReadOnlyPropertyException
    {
        // checkDynamic is stricter than the level test in setValues: it rejects keys held at any
        // level other than Dynamic, not only Hardcoded ones.
        checkDynamic(key);
        setProperty(key, value, AppPropLevel.Dynamic);
    }

    @Override
    public synchronized Collection<Property> getProperties(String key)
    {
        final Entry e = m_props.get(key);
        final List<Property> result = new ArrayList<>();
        if (e != null) {
            // Each value becomes a Property with the same key, in stored order; a missing key
            // gives an empty list.
            for (String value : e.values)
                result.add(new Property(key, value));
        }
        return result;
    }

    /**
     * The given values replace all values of each key they name.
     */
    @Override
    public synchronized void setProperties(Collection<Property> properties) throws ReadOnlyPropertyException
    {
        // Groups the values by key, keeping their order, so (a,1), (b,2), (a,3) gives a=[1,3] and
        // b=[2], and each key's whole list replaces its old values.
        final Map<String, List<String>> byKey = new HashMap<>();
        for (Property p : properties)
            byKey.computeIfAbsent(p.key, k -> new ArrayList<>()).add(p.value);
        // All keys are checked before any is written, so one read-only key leaves the whole batch
        // unapplied.
        for (String key : byKey.keySet())
            checkDynamic(key);
        for (Map.Entry<String, List<String>> e : byKey.entrySet())
            setValues(e.getKey(), e.getValue(), AppPropLevel.Dynamic);
    }

    @Override
    public void clearProperty(String key) throws ReadOnlyPropertyException
    {
        setProperty(key, null);
    }

    @Override
    public void clearProperties(String key) throws ReadOnlyPropertyException
    {
        // Removing the key drops all of its values, the same as clearProperty.
        setProperty(key, null);
    }

    @Override
    public synchronized boolean isDynamicProperty(String key)
    {
        final Entry e = m_props.get(key);
        // A missing key is not dynamic.
        return e != null && e.level == AppPropLevel.Dynamic;
    }

    /**
     * True for "true", "on" and "yes" in any case; false for a missing property.
     */
    @Override
    public boolean isPropertyTrue(String key) throws PropertyValueException
    {
        return Boolean.TRUE.equals(getBoolean(key));
    }

    /**
     * True for "false", "off" and "no" in any case; false for a missing property.
     */
    @Override
    public boolean isPropertyFalse(String key) throws PropertyValueException
    {
        return Boolean.FALSE.equals(getBoolean(key));
    }

    private Boolean getBoolean(String key) throws PropertyValueException
    {
        final String value = getProperty(key, null);
        if (value == null)
            return null;
        // The value is lowercased before matching, so "YES" and "On" both give TRUE.
        switch (Strings.gToLower(value)) {
        case "true":
        case "on":
        case "yes":
            return Boolean.TRUE;
        case "false":
        case "off":
        case "no":
            return Boolean.FALSE;
        }
        // Any other present value, such as "1", is neither true nor false and throws.
        throw new PropertyValueException("value of application property '%s' is not a valid boolean value", key);
    }

    // Only a new property or one at the Dynamic level may be changed at runtime.
    private void checkDynamic(String key) throws ReadOnlyPropertyException
    {
        // A key not yet in the map passes, so new properties can be created at runtime.
        if (m_props.containsKey(key) && !isDynamicProperty(key))
            throw new ReadOnlyPropertyException(null, key);
    }

    private boolean setValues(String key, List<String> values, AppPropLevel level) throws ReadOnlyPropertyException
    {
        if (key == null)
            throw new NullArgumentException("key");
        final Entry old = m_props.get(key);
        // A Hardcoded entry may only be replaced by another Hardcoded write.
        if (old != null && old.level == AppPropLevel.Hardcoded && level != AppPropLevel.Hardcoded)
            throw new ReadOnlyPropertyException(null, key);
        if (values.isEmpty())
            return m_props.remove(key) != null;
        // Stored as an unmodifiable copy, so later changes to the caller's list do not reach the
        // stored values.
        m_props.put(key, new Entry(List.copyOf(values), level));
        // Reports a change for a new key or different values; a write of equal values that only
        // changes the level returns false.
        return old == null || !old.values.equals(values);
    }
}
