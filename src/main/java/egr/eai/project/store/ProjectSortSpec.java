/*
 * Immutable sort key over one ProjectAttribute, holding the direction, whether undefined values
 * come first, and case-insensitive comparison. Only the attribute is required. The one-argument
 * constructor uses the same defaults the GDC elements declare: ascending, undefined last and
 * case-sensitive.
 */
package egr.eai.project.store;

import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

@GDCType(
        extensible = false,
        factoryClass = ProjectSortSpec.GDCFactory.class,
        module = "egr.eai.rpc.project.store")
public final class ProjectSortSpec {
    public ProjectSortSpec(ProjectAttribute attribute) {this(attribute, true, false, false);}

    public ProjectSortSpec(ProjectAttribute attribute, boolean ascending, boolean undefFirst, boolean ignoreCase) {
        if (attribute == null) throw new NullArgumentException("attribute");

        m_attribute   = attribute;
        m_ascending   = ascending;
        m_undefFirst = undefFirst;
        m_ignoreCase  = ignoreCase;
    }

    @GDCElement(id = 1)
    public ProjectAttribute getAttribute() {return m_attribute;}

    @GDCElement(id = 2, defaultValue = "true")
    public boolean isAscending() {return m_ascending;}

    /**
     * Both come from the same flag, so a spec is always exactly one of ascending or descending.
     */
    public boolean isDescending() {return !m_ascending;}

    @GDCElement(id = 3, defaultValue = "false")
    public boolean getUndefinedFirst() {return m_undefFirst;}

    @GDCElement(id = 4, defaultValue = "false")
    public boolean getIgnoreCase() {return m_ignoreCase;}

    /**
     * Builds through the full constructor, so an unset attribute fails there with
     * NullArgumentException.
     */
    static final class GDCFactory {
        public ProjectAttribute attribute;
        public boolean ascending;
        public boolean undefinedFirst;
        public boolean ignoreCase;

        ProjectSortSpec createInstance() {
            return new ProjectSortSpec(attribute, ascending, undefinedFirst, ignoreCase);
        }
    }

    private final ProjectAttribute m_attribute;
    private final boolean m_ascending;
    private final boolean m_undefFirst;
    private final boolean m_ignoreCase;
}
