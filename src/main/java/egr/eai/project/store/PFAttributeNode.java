/*
 * Leaf of a project filter tree that refers to one project attribute. Its type is that attribute's
 * type, and it adds that attribute when referenced attributes are collected.
 */
package egr.eai.project.store;

import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.EnumSet;

@GDCType(module = "egr.eai.rpc.project.store", uuid = "5ecdb623-29a9-464c-a12e-bc213d3d2cdf", name = "ProjectFilterAttribute", extensible = false, factoryClass = PFAttributeNode.GDCFactory.class)
public final class PFAttributeNode extends PFNode
{

    private final ProjectAttribute m_attr;

    public PFAttributeNode(ProjectAttribute attr)
    {
        if (attr == null) {
            throw new NullArgumentException("attr");
        }
        m_attr = attr;
    }

    @Override
    public Class<?> getType()
    {
        return m_attr.getType();
    }

    @Override
    public void getReferencedAttributes(EnumSet<ProjectAttribute> attrSet)
    {
        attrSet.add(m_attr);
    }

    @GDCElement(id = 5)
    public ProjectAttribute getAttribute()
    { return m_attr; }

    /**
     * GDC builds instances through this factory: the attribute field is filled, then
     * createInstance passes it to the constructor, so a missing attribute raises
     * NullArgumentException.
     */
    static final class GDCFactory
    {
        public ProjectAttribute attribute;

        PFAttributeNode createInstance()
        {
            return new PFAttributeNode(attribute);
        }
    }
}
