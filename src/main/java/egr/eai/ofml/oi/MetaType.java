package egr.eai.ofml.oi;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;

/**
 * <code>MetaType</code> interface<br>
 * <br>
 * Meta types are compound articles that group together several independent
 * article within an order context.
 */
public interface MetaType extends CompositeArticle
{
   /**
    * If a <code>MetaType</code> has a major order pos. the <code>MainChild</code>
    * method for providing the major order pos. is defined.
    */
   ObjectPath getMainChild() throws OFMLException;

   /**
    * The major order pos. can be set with the order ID provided by the
    * <code>MetaType</code> following the inserting of the subitems.
    */
   String getOrderID4MainObj();

   /**
    * The OrderID for major item of a meta type can be set.
    */
   void setOrderId4MainObj(String orderID);

   /**
    * For any order group ID of the sub items of the major item of a meta type,
    * the provider can read a specified article number for display.
    */
   String getOrderGroupLabel(String group);

   /**
    * The <code>OrderPos</code> method returns the major order pos, contingently
    * of the article. A sub item of a <code>MetaType</code> can return the main
    * order pos with the <code>OrderPos</code> request.
    */
   boolean isOrderPos() throws OFMLException;

   /**
    * Checks if a sub item follows a <code>MetaType</code> or is part of the
    * whole assembly.
    */
   boolean isMetaSubPos(ObjectPath subPart) throws OFMLException;

   /**
    * Identifies the type of meta article (example: ComplexProductType).
    */
   String getMTID() throws OFMLException;
}
