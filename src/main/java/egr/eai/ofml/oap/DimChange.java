package egr.eai.ofml.oap;

import egr.eai.types.Axis;
import egr.eai.types.Dimension;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.Pair;

import java.util.List;

/**
 * Describes the change of a dimension property.
 *
 */
public final class DimChange
{
    /**
     * Every argument is required except symbolicPropValues. A null symbolicPropValues gives an
     * empty list.
     */
    public DimChange(final Dimension dimension,
                     final String propKey, final Pair<Decimal64, Decimal64> propValueRange,
                     final List<Decimal64> propChoiceList, final Boolean fixedValue,
                     final Integer propDecDigits,
                     final Decimal64 multiplier, final Decimal64 precision,
                     final Decimal64 propValue, final Boolean separate,
                     final Boolean thirdDim, final List<String> symbolicPropValues)
        throws NullArgumentException, IllegalArgumentException
    {
        m_dimension = Utilities.checkArgument(dimension, "dimension");
        
        m_propKey = Utilities.checkArgument(propKey, "propKey");
        m_propValueRange = Utilities.checkArgument(propValueRange, "propValueRange");
        m_propChoiceList = Utilities.checkArgument(propChoiceList, "propChoiceList");
        m_fixedValue = Utilities.checkArgument(fixedValue, "fixedValue");
        m_propDecDigits = Utilities.checkArgument(propDecDigits, "propDecDigits");
        m_multiplier = Utilities.checkArgument(multiplier, "multiplier");
        m_precision = Utilities.checkArgument(precision, "precision");
        m_propValue = Utilities.checkArgument(propValue, "propValue");
        m_separate = Utilities.checkArgument(separate, "separate");
        m_thirdDim = Utilities.checkArgument(thirdDim, "thirdDim");
        
        if (symbolicPropValues == null)
            m_symbolicPropValues = Immutable.emptyList();
        else
        {
            // Symbolic names pair with the choices by position. For example, three choices need
            // exactly three names.
            if (symbolicPropValues.size() != propChoiceList.size())
                throw new IllegalArgumentException(
                    "number of symbolic property values does not match size of choice lilst");
            
            m_symbolicPropValues = Utilities.checkArgument(symbolicPropValues,
                                                           "symbolicPropValues");
        }
    }
    
    public Dimension getDimension()
    {
        return m_dimension;
    }
    
    /**
     * Returns null for a dimension in the negative direction, so callers must handle a missing
     * axis.
     */
    public Axis getAxis()
    {
        return m_dimension.isPositiveDirection() ? m_dimension.getAxis() : null;
    }
    
    public String getPropertyKey()
    {
        return m_propKey;
    }
    
    public Pair<Decimal64, Decimal64> getPropValueRange()
    {
        return m_propValueRange;
    }
    
    public List<Decimal64> getPropChoiceList()
    {
        return m_propChoiceList;
    }
    
    public boolean isFixedValue()
    {
        return m_fixedValue;
    }
    
    public int getPropValueDecDigits()
    {
        return m_propDecDigits;
    }
    
    public Decimal64 getMultiplier()
    {
        return m_multiplier;
    }
    
    public Decimal64 getPrecision()
    {
        return m_precision;
    }
    
    public Decimal64 getPropValue()
    {
        return m_propValue;
    }
    
    /**
     * Returns whether each of the dimension changes of an action
     * have their own properties.
     *
     * @return <code>true</code> if each dimension change of the action
     * has its own properties but whether an action with multiple dimension
     * changes has only one property which is changed according to all dimension
     * changes.
     */
    public boolean isChangedSeparately()
    {
        return m_separate;
    }
    
    /**
     * Returns whether this dimension change is for the third moving
     * axis of the object.
     *
     * @return <code>true</code> if this dimension change is to be performed
     * on the third moving axis of the object.
     */
    public boolean isThirdDimension()
    {
        return m_thirdDim;
    }
    
    /**
     * Returns the symbolic property value names for the value choices.
     *
     * @return the symbolic property value names for the value choices.
     */
    public List<String> getSymbolicPropertyValues()
    {
        return m_symbolicPropValues;
    }
    
    private final Dimension m_dimension;
    private final String m_propKey;
    private final Pair<Decimal64, Decimal64> m_propValueRange;
    private final ImmutableList<Decimal64> m_propChoiceList;
    private final boolean m_fixedValue;
    private final int m_propDecDigits;
    private final Decimal64 m_multiplier;
    private final Decimal64 m_precision;
    private final Decimal64 m_propValue;
    private final boolean m_separate;
    private final boolean m_thirdDim;
    private final ImmutableList<String> m_symbolicPropValues;
}
