package egr.eai.ofml.oi;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.ofml.Name;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.types.Vector3;
import egr.eai.util.PackageId;
import egr.generic.LanguageList;
import egr.generic.Pair;

/**
 * <code>Planning</code> interface
 * 
 * <pre>
 * An interface combining the main functions of articles.
 * </pre>
 */
public interface Planning extends MObject, Base, Complex, PropertySupport, Material
{
   /**
    * The method <code>SetLanguage</code> is a service to set the output
    * language for the plan module.
    */
   void setLanguage(String language) throws OFMLException;
   
   /**
    * The method <code>GetLanguage</code> is a service to get the current output
    * language for the plan module.
    */
   String getLanguage() throws OFMLException;
   
   /**
    * @deprecated Replaced by event {@linkplain #changedPDLanguages()}.
    */
   @Deprecated
   void setPDLanguages(LanguageList languages) throws OFMLException;
   
   /**
    * Notifies the <code>Planning</code> object about a change of the PD
    * languages.
    */
   void changedPDLanguages() throws OFMLException;
   
   /**
    * Returns the min and max coordinate that fits into the given plan area.
    * Here included are also resize controls. The area is described by the
    * bottom left coordinate and the top right coordinate:
    * 
    * <pre>
    *    max-----------------------------------+
    *      |                                   |
    *      |                                   |
    *      |                                   |
    *      |                                   |
    *      |                                   |
    *      |                                   |
    *      |                                   |
    *      |                                   |
    * min +-----------------------------------
    * </pre>
    */
   Pair<Vector3, Vector3> getBorder() throws OFMLException;
   
   /**
    * On recognition of PDR articles /engine planning, but also generally in the
    * supply of templates, the article number has to be translated in an object
    * type (class or also article <code>MetaType</code>)
    */
   Name articleToClass(PackageId packageId, String articleNr, boolean explicit)
      throws PackageNotFoundException, OFMLException;
   
   /**
    * The mode is a plain int with no range checked in this interface.
    */
   void setCreationMode(int mode) throws OFMLException;
   
   /**
    * Method, to preserve the plan module for deployment of objects to first
    * ensure the check of the default values of all objects from the derivative
    * instantiation, i.e. all >inserts< received from the insert list.<br>
    * <br>
    * INFORMATION: The following reserved values are defined:
    * <ul>
    * <li><code>DefaultValue == NaNInt, NaNFlt, NaNBool, NULL</code>:
    * Overwrite specify or insert property to this property value.
    * <li><code>CheckValue == NaNInt, NaNFlt, NaNBool, NULL</code>:
    * No check first.
    * <li><code>RndSelection == NaNFlt, NaNInt</code>: random selection default
    * value from a list of possible values.
    * </ul>
    * These reserved values are defined in the <code>Property</code> parameter
    * here, available as NaNBool, NaNFlt, NaNInt.<br>
    * <br>
    * If invalid <code>DefaultValues</code> are determined by the <code>ItemList
    * CheckValues</code>, then property definitions for sub objects may be alter.
    * This only requires the <code>FxSetSpecs</code> and <code>FxSetDescr</code>
    * requests to make the correct answers to choice lists and import of changed
    * property limits.
    * 
    * @param kp
    *           <code>ItemList</code> provided objects.
    */
   void assignDefaultPropValues(ObjectPath kp) throws OFMLException;
   
   /**
    * If an order pos. follows a <code>ExtRef</code> a message must be sent to
    * this extern object with the help of <code>ArticleInserted</code>.
    */
   void articleInserted(ObjectPath article, ObjectPath father, ArticleInsertMode fmode)
      throws OFMLException;
   
   /**
    * The check message for a valid object is dependent upon whether the object
    * exists, and if it is in the scope of an object pointer hints. If the check
    * succeeds <code>null</code> is returned, otherwise an error message. The
    * consistency check will be used with support from specialized portal object
    * to verify the correctness of the master object to be created or to be
    * changed.
    */
   String checkObjConsistency(ObjectPath kp) throws OFMLException;
   
   /**
    * Reports whether the specified object can be deleted with all
    * sub-objects.<br>
    * <br>
    * For deleting it may be necessary to explicitly remove a previously existing
    * relation of the transferred object to a higher level object. Because
    * deleting reduces the remaining sub objects relatively to the higher-level
    * object. It returns the object to be deleted via <code>TobeDeletedObj</code>
    * or the base obj by default.<br>
    * <br>
    * The consistency check is optionally combined with the <code>AfterInsert</code>
    * function which is responsible for making announcements.
    * 
    * @return The reference of the object to be deleted.
    */
   ObjectPath getDeletableObj(ObjectPath tobeDeleted);

   /**
    * The method <code>OrderID2Obj</code> to get the ofbanal object reference for
    * the order ID generated by a Wizard class or a <EM>Limb</EM>.
    *
    * @param orderId
    *           to handle specify the full path of a subitem
    */
   ObjectPath orderID2Obj(String orderId) throws OFMLException;

   /**
    * The method <code>OrderID2Item</code> to get the ofbanal object reference for
    * the order ID generated by in addition to sub objects of a Wizard class.
    *
    * @param orderId
    *           to handle specify the full path of a subitem
    */
   ObjectPath orderID2Item(String orderId) throws OFMLException;
   
   /**
    * Returns a path to the manager object, not a PDManager reference.
    */
   ObjectPath getPDManager() throws OFMLException;
   
   /**
    * The spatial direction and the planning direction are set and read independently of each
    * other.
    */
   SpatialPlanningDirection getSpatialPlanningDirection() throws OFMLException;
   
   void setSpatialPlanningDirection(SpatialPlanningDirection spatialPlanningDirection) throws OFMLException;

   PlanningDirection getPlanningDirection() throws OFMLException;
   
   void setPlanningDirection(PlanningDirection planningDirection) throws OFMLException;
}
