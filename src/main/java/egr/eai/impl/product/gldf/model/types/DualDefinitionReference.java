/*
 * Extends a definition reference with a second ID-referenced target, so one element points at two
 * definitions of possibly different types. Because isSimpleReference returns false, the inherited
 * decode wraps decodeData in beginOfList and endOfList. decodeData reads the first ID through the
 * base and then the second. The second target mirrors the first in cloning, owner-specific
 * copying, ID tracking and traceable-element collection.
 */
package egr.eai.impl.product.gldf.model.types;

import egr.eai.exceptions.XMLSchemaException;
import egr.eai.impl.product.gldf.model.GLDFReader;
import egr.eai.impl.product.gldf.model.gendefs.GeneralDefinition;
import egr.eai.ofml.OFMLObjectIteratorException;

/**
 * Abstract base class for dual definition references.
 *
 * @param <RefT>    the actual reference class
 * @param <Def1T>   the first type of the definition that this reference refers to
 * @param <Def2T>   the second type of the definition that this reference refers to
 */
public abstract class DualDefinitionReference<RefT extends DualDefinitionReference<RefT, Def1T, Def2T>,
    Def1T extends GeneralDefinition<Def1T>, Def2T extends GeneralDefinition<Def2T>>
    extends DefinitionReference<RefT, Def1T>
{
    private Def2T m_target2;

    protected DualDefinitionReference()
    {
        super();
    }

    protected DualDefinitionReference(Def1T target1, Def2T target2)
    {
        super(target1);
        m_target2 = target2;
    }

    @Override
    public RefT clone()
    {
        // The base clone already resets the first target's owner; the second target is treated the
        // same way.
        RefT result = super.clone();
        m_target2.resetOwner();
        return result;
    }

    public abstract String getIdRefAttributeName2();
    public abstract Class<Def2T> getTargetType2();

    public final Def2T getTarget2(ParameterizedElement owner)
    {
        Def2T target = m_target2;
        // A target owned by another element is cloned for the given owner and the clone replaces
        // the stored one, so repeated calls with that owner return it unchanged; a null owner
        // skips this.
        if (owner != null && target.getOwner() != owner)
            m_target2 = target = target.clone(owner);
        return target;
    }

    public final void setTarget2(Def2T target2)
    {
        setTargetId2(target2);
        m_target2 = target2;
    }

    @Override
    public void collectTraceableElements(TraceableElement.Collector collector)
    {
        super.collectTraceableElements(collector);
        collector.addChild(m_target2);
    }

    @Override
    public void decodeData(Decoder decoder) throws OFMLObjectIteratorException
    {
        super.decodeData(decoder);

        Class<Def2T> targetType = getTargetType2();
        Def2T target = decoder.nextIdRef(getIdRefAttributeName2(), targetType);
        setTarget2(target);
    }

    protected abstract void setTargetId2(Def2T target2);
    @Override
    protected boolean isSimpleReference() { return false; }

    protected final String getIdRefAttribute2(GLDFReader reader) throws XMLSchemaException
    {
        Class<Def2T> type = getTargetType2();
        // The callback assigns the second target, the counterpart of getIdRefAttribute for the
        // first.
        return reader.getIdRefAttribute(
            getIdRefAttributeName2(), type, target -> m_target2 = target);
    }
}
