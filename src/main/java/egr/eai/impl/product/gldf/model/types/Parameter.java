/*
 * Named parameter definition. The name serves as the map key in
 * ParameterizedElement.makeParameterMap, and apply decodes a value from a Decoder into a target
 * element.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.ofml.OFMLObjectIteratorException;

public abstract
class Parameter<TargetT extends ParameterizedElement>
{

    private final String m_name;

    protected
    Parameter(final String name)
    {
        m_name = name;
    }


    public final
    String getName()
    {
        return m_name;
    }


    public abstract
    boolean apply(TargetT target, Decoder decoder)
    throws OFMLObjectIteratorException;

}  // class Parameter
