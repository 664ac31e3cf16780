/*
 * Mutable OAPContext keeping named object ids in one map and arbitrary values in another. SELF,
 * PARENT and TOP live in the object map, while INTERACTOR and DPR live in the value map behind
 * typed accessors. Setting SELF to a different value removes PARENT and TOP, so those must be set
 * after SELF. clone and the protected copy constructor build new maps from the other context's
 * maps.
 */
package egr.eai.ofml.oap;

import egr.generic.NullArgumentException;
import egr.generic.SortedArrayMap;
import egr.generic.Strings;

import java.util.Collections;
import java.util.Map;

public class DefaultOAPContext
    implements OAPContext
{
    public DefaultOAPContext()
    {
        m_objects = new SortedArrayMap<>(1);
        m_values = new SortedArrayMap<>(1);
    }
    
    /**
     * Puts self straight into the map, bypassing setSelf's null check and empty-string handling.
     */
    public DefaultOAPContext(final String self)
    {
        this();
        m_objects.put(SELF, self);
    }
    
    protected DefaultOAPContext(final OAPContext other)
    {
        m_objects = new SortedArrayMap<>(other.getObjectMap());
        m_values = new SortedArrayMap<>(other.getValueMap());
    }
    
    @Override
    public DefaultOAPContext clone()
    {
        return new DefaultOAPContext(this);
    }
    
    /**
     * Read-only view; changes go through setObject or setSelf.
     */
    @Override
    public Map<String, String> getObjectMap()
    {
        return Collections.unmodifiableMap(m_objects);
    }
    
    @Override
    public Map<String, Object> getValueMap()
    {
        return Collections.unmodifiableMap(m_values);
    }
    
    @Override
    public void setObject(final String key, final String value)
    {
        if (key == null)
            throw new NullArgumentException("key");
        
        if (value == null)
            throw new NullArgumentException("value");
        
        // SELF is routed to setSelf so that its PARENT and TOP clearing applies; every other key,
        // PARENT and TOP included, is stored directly.
        switch (key)
        {
        case SELF:
            setSelf(value);
            break;
            
        default:
            m_objects.put(key, value);
            return;
        }
    }
    
    @Override
    public String getObject(final String key)
    {
        return m_objects.get(key);
    }
    
    @Override
    public void setValue(final String key, final Object value)
    {
        if (key == null)
            throw new NullArgumentException("key");
        
        // INTERACTOR and DPR go through their typed setters: a non-String interactor becomes the
        // empty string, which removes the entry, and a non-Number DPR becomes 1. For other keys
        // compute removes the entry when value is null and stores it otherwise.
        switch (key)
        {
        case INTERACTOR:
            setInteractor(value instanceof String ? (String) value : "");
            break;

        case DPR:
            setDPR(value instanceof Number ? ((Number) value).floatValue() : 1);
            break;
            
        default:
            m_values.compute(key, (k, v) -> value);
            break;
        }
    }
    
    @Override
    public Object getValue(final String key)
    {
        return m_values.get(key);
    }
    
    /**
     * An absent SELF is reported as the empty string.
     */
    @Override
    public String getSelf()
    {
        return Strings.gEnsureNonNull(m_objects.get(SELF));
    }
    
    @Override
    public void setSelf(final String self)
    {
        if (self == null)
            throw new NullArgumentException("self");
        
        final String old;
        
        // An empty self removes the entry instead of storing an empty string. If the previous
        // value, with null counted as empty, differs from the new one, PARENT and TOP are dropped;
        // e.g. changing SELF from a to b clears them, while setting a again keeps them.
        if (self.isEmpty())
            old = m_objects.remove(SELF);
        else
            old = m_objects.put(SELF, self);
        
        if (!Strings.gEnsureNonNull(old).equals(self))
        {
            m_objects.remove(PARENT);
            m_objects.remove(TOP);
        }
    }
    
    @Override
    public String getInteractor()
    {
        final Object value = m_values.get(INTERACTOR);
        return value instanceof String ? (String) value : "";
    }
    
    @Override
    public void setInteractor(final String interactor)
    {
        if (interactor == null)
            throw new NullArgumentException("interactor");
        
        // An empty interactor removes the entry, which getInteractor then reports as the empty
        // string.
        m_values.compute(INTERACTOR, (k, v) -> interactor.isEmpty() ? null : interactor);
    }
    
    @Override
    public float getDPR()
    {
        // A missing or non-numeric entry defaults to 1.
        final Object value = m_values.get(DPR);
        return value instanceof Number ? ((Number) value).floatValue() : 1;
    }
    
    @Override
    public void setDPR(final float dpr)
    {
        // The negated comparison rejects NaN as well as zero and negatives, because every
        // comparison with NaN is false.
        if (!(dpr > 0 /* handles NaN */))
            throw new IllegalArgumentException("dpr: must be positive");
        
        m_values.put(DPR, dpr);
    }
    
    
    private final Map<String, String> m_objects;
    private final Map<String, Object> m_values;
    
    
    private static final String SELF = "SELF";
    private static final String PARENT = "PARENT";
    private static final String TOP = "TOP";
    
    private static final String INTERACTOR = "INTERACTOR";
    private static final String DPR = "DPR";
}
