package egr.eai.basket;

import egr.eai.ofml.oap.OAPContext;
import egr.eai.ofml.oap.ObjectDefinition;
import egr.eai.product.oap.ArticleKey;
import egr.eai.product.oap.IOFMLArticleProxy;

import java.util.List;

/**
 * Basket item that represents an OAP object that is still in planning phase. Allows to query
 * connectivity information for a pending positions.
 */
public interface IOAPPlanningItem extends IBasketItem {
    /** Returns the underlying OAP article proxy that represents the OAP object. */
    public IOFMLArticleProxy getOFMLArticleProxy();

    /** Returns the key of the underlying OAP article proxy in the basket's OAP planning catalog. */
    public ArticleKey getArticleKey();

    /** Returns the property variant code that characterizes this OAP object in the facing OFML article. */
    public String getPropVarCode();

    /** Returns whether this position is connected to another position in the current configuration
        to which it specifies connectivity data. */
    public boolean isConnected(String connectorTypeCode);

    /** Returns the list of item IDs of OAP objects described by the given definition that are
     * compatible with the objects, modules and neighbor connections present in the given OAP planner
     * context. */
    public List<BItemId> resolveObjectDefinition(OAPContext context, ObjectDefinition declaredType);
}
