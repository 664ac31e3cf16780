package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.gendefs.GeneralDefinition;
import egr.eai.ofml.OFMLObjectIteratorException;

/**
 * Abstract base class for definition references.
 *
 * @param <RefT>    the actual reference class
 * @param <DefT>    the type of the definition that this reference refers to
 */
public abstract class DefinitionReference<RefT extends DefinitionReference<RefT, DefT>,
    DefT extends GeneralDefinition<DefT>> extends XMLComplexElement implements Cloneable,
    DecodableElement
{
    private DefT m_target;

    protected DefinitionReference()
    {
        // Empty.
    }

    protected DefinitionReference(DefT target)
    {
        m_target = target;
    }

    @SuppressWarnings("unchecked")
    @Override
    public RefT clone()
    {
        try
        {
            RefT result = (RefT) super.clone();
            m_target.resetOwner();
            return result;
        }
        catch (CloneNotSupportedException exc)
        {
            // The class implements Cloneable, so this is not expected to happen.
            throw new AssertionError(exc);
        }
    }

    @Override
    public final void decode(Decoder decoder) throws OFMLObjectIteratorException
    {
        // If this is a simple reference, then use the form [idref1]. If it is a
        // dual ID reference, use the form [[idref1], [idref2]].

        if (isSimpleReference())
        {
            // Use the form [idref1].
            //
            decodeData(decoder);
        }
        else
        {
            // Use the form [[idref1], [idref2]].
            //
            decoder.beginOfList();
            this.decodeData(decoder);
            decoder.endOfList();
        }
    }

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException
    {
        Class<DefT> targetType = getTargetType();
        // nextIdRef throws for an unknown or wrongly typed ID, so decoding never passes null to
        // setTarget.
        DefT target = decoder.nextIdRef(getIdRefAttributeName(), targetType);
        setTarget(target);
    }

    public abstract String getIdRefAttributeName();
    public abstract Class<DefT> getTargetType();

    /**
     * With a null owner, the stored target is returned unchanged. Otherwise a target owned by
     * someone else is cloned for the owner. The clone replaces the stored target, so later calls
     * with the same owner return that same clone.
     */
    public final DefT getTarget(ParameterizedElement owner)
    {
        DefT target = m_target;
        if (owner != null && target.getOwner() != owner)
            m_target = target = target.clone(owner);
        return target;
    }

    /**
     * The ID is updated before the target is stored.
     */
    public final void setTarget(DefT target)
    {
        setTargetId(target);
        m_target = target;
    }

    public void collectTraceableElements(TraceableElement.Collector collector)
    {
        collector.addChild(m_target);
    }

    protected abstract void setTargetId(DefT target);

    protected boolean isSimpleReference()
    {
        return true;
    }

    /**
     * The reader calls the callback with the resolved element, which becomes the target.
     */
    protected final String getIdRefAttribute(GLDFReader reader) throws XMLSchemaException
    {
        Class<DefT> type = getTargetType();
        return reader.getIdRefAttribute(
            getIdRefAttributeName(), type, target -> m_target = target);
    }
}
