/*
 * Interface of the MObject that answers action queries. It returns article data for a package and
 * article name, filtered by language, country, includes, excludes and options. It returns
 * interactors for a context and attribute list, single or batched actions by id, and attach area
 * positions and rotations. Every method may throw OFMLException.
 */
package egr.eai.ofml.oap;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.oi.MObject;
import egr.eai.util.PackageId;

import java.util.List;

public interface OAPManager extends MObject
{
    ArticleData getArticleData(PackageId pkgId, String name, String language, 
        String countryCode, String includes, String excludes, String options)
        throws OFMLException;
    
    List<Interactor> getInteractors(OAPContext context, List<String> atts)
        throws OFMLException;
    
    Action getActionData(OAPContext context, String actionId) 
        throws OFMLException;
    
    Action getPreConfigActionData(OAPContext context, String actionId) 
        throws OFMLException;
    
    List<Action> getActionData(OAPContext context, List<String> actionIds) 
        throws OFMLException;
    
    AttachAreasPosRot getAttachAreasPosRot(String articleId, List<String> attachAreas, 
        String positionProps, String rotationProps)
        throws OFMLException;
}
