/*
 * Caches the raw property values that one GFObject returns from its remote getPropValue method,
 * keyed by property symbol, and converts them to the Java type that a PropDef expects. getValue
 * and getValueType share the map, so whichever runs first fills it for the other. Nothing here
 * ever removes entries.
 */
package egr.eai.impl.gf;

import egr.eai.ofml.InvalidOFMLResultException;
import egr.eai.ofml.InvalidResultException;
import egr.eai.ofml.OFMLRuntimeError;
import egr.eai.ofml.OFMLRuntimeException;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.PropDef;
import egr.eai.ofml.oi.PropType;
import egr.epr.ieee754.Decimal64;

import java.util.HashMap;

final class PropValueCache
{
    private final GFObject m_obj;
    private final HashMap<Symbol, Object> m_values;

    /**
     * The remote side returns this symbol when a property has no value.
     */
    private final static Symbol s_VOID = new Symbol("VOID");
    
    PropValueCache(GFObject obj)
    {
	assert obj != null;
	m_obj = obj;
	m_values = new HashMap<>();
    }


    GFObject getObject()
    {
	return m_obj;
    }


    Object getValue(PropDef pd, Symbol var) throws OFMLRuntimeException, OFMLRuntimeError, InvalidResultException
    {
	assert var != null;

	Object value = m_values.get(var);

	// A null remote result is not stored, so it is fetched again on every call.
	if(value == null) {
	    value = m_obj.callMethod(Object.class, "getPropValue", var);
	    if(value == null) {
		return null;
	    }
	    m_values.put(var, value);
	}

	// VOID is a real value only for symbolic properties; for all others it means no value.
	if(pd.getType() != PropType.Symbolic && value.equals(s_VOID)) {
	    return null;
	}

	Class<?> expectedClass = pd.getValueType();

	// Example: a Decimal64 of 3.0 rounds down to itself and becomes Integer 3, while 3.5 stays
	// Decimal64 and the cast below throws InvalidOFMLResultException.
	if(expectedClass == Integer.class && value instanceof Decimal64) {
	    // integral decimal values are accepted for integer properties
	    Decimal64 dec = (Decimal64)value;
	    if(dec.roundDown().isEqual(dec)) {
		value = dec.intValue();
	    }
	}
	
	try {
	    return expectedClass.cast(value);
	} catch(ClassCastException ex) {
	    throw new InvalidOFMLResultException(ex, m_obj.getPath(), "getPropValue", value);
	}
    }



    Class<?> getValueType(Symbol var) throws OFMLRuntimeException, OFMLRuntimeError, InvalidResultException
    {
	assert var != null;

	Object value = m_values.get(var);

	if(value == null) {
	    value = m_obj.callMethod(Object.class, "getPropValue", var);
	    if(value == null) {
		return null;
	    }
	    m_values.put(var, value);
	}

	// Unlike getValue, VOID gives null here whatever the property type.
	if(value.equals(s_VOID)) {
	    return null;
	}

	return value.getClass();
    }


}
