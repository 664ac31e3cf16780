/*
 * Action of type CreateObj describing a new object: an optional parent, how its article is
 * specified, and a required initial placement. In Explicit mode the package, article id and
 * variant code are all required; in Self mode they are stored as null whatever was passed. Its
 * inherited object list is flagged to be ignored.
 */
package egr.eai.ofml.oap;

import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;

import java.util.List;

public final class CreateObjectAction extends Action
{
    public CreateObjectAction(final String id, final List<ObjectDefinition> objects,
                              final ObjectDefinition parent, final ArticleSpecMode artSpecMode,
                              final PackageId ofmlPackage, final String articleId,
                              final String varCode, final Placement placement)
        throws NullArgumentException
    {
        super(id, objects);
        
        // parent is not checked and may be null.
        m_parent = parent;
        m_artSpecMode = Utilities.checkArgument(artSpecMode, "artSpecMode");
        
        // Self mode discards any package, article and variant arguments, so their getters return
        // null; Explicit mode requires all three. A new ArticleSpecMode constant would reach the
        // AssertionError.
        switch (m_artSpecMode)
        {
        case Self:
            m_ofmlPackage = null;
            m_articleId = null;
            m_varCode = null;
            break;
            
        case Explicit:
            m_ofmlPackage = Utilities.checkArgument(ofmlPackage, "ofmlPackage");
            m_articleId = Utilities.checkArgument(articleId, "articleId");
            m_varCode = Utilities.checkArgument(varCode, "varCode");
            break;
            
        default:
            throw new AssertionError(m_artSpecMode);
        }
        
        m_placement = Utilities.checkArgument(placement, "placement");
    }
    
    @Override
    public ActionType getType()
    {
        return ActionType.CreateObj;
    }
    
    /**
     * Returns true, flagging the inherited object list to be ignored for this action.
     */
    @Override
    public boolean ignoreActionObjects()
    {
        return true;
    }
    
    public ObjectDefinition getParent()
    {
        return m_parent;
    }
    
    public ArticleSpecMode getArticleSpecMode()
    {
        return m_artSpecMode;
    }
    
    public PackageId getOFMLPackage()
    {
        return m_ofmlPackage;
    }
    
    public String getArticleId()
    {
        return m_articleId;
    }
    
    public String getOFMLVariantCode()
    {
        return m_varCode;
    }
    
    public Placement getInitialPlacement()
    {
        return m_placement;
    }
    
    
    private final ObjectDefinition m_parent;
    private final ArticleSpecMode m_artSpecMode;
    private final PackageId m_ofmlPackage;
    private final String m_articleId;
    private final String m_varCode;
    private final Placement m_placement;
}
