package egr.eai.ofml.oi;

import egr.eai.ofml.Name;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.types.Vector3;
import egr.generic.Pair;

/**
 * <code>Complex</code> interface<br>
 * <br>
 * Hierarchical object/structure, Main type of object-oriented insert, consist
 * of sub objects or elements.<br>
 * (example article <code>Cabinet</code> consist of <code>Drawer</code>, several
 * furniture parts).<br>
 * <br>
 * <code>Geometric&amp;Position</code> methods are for calculation of center
 * position or to determine the extension of the consisting elements.<br>
 * The OBJECT MODEL describes the dimensions width, height, and depth in relation
 * to unrotated objects.
 */
public interface Complex extends MObject
{
   /**
    * Width, height and depth are measured on the unrotated object. They are not the extents after
    * rotation.
    */
   double getWidth() throws OFMLException;
   
   double getHeight() throws OFMLException;
   
   double getDepth() throws OFMLException;
   
   /**
    * Declares OFMLException like every method in this interface, so callers must handle it even
    * for plain getters.
    */
   Vector3 checkAdd(Name type, ObjectPath father, Object[] props, Object height)
      throws OFMLException;
   
   /**
    * Setting the position insert mode of a sub object at a complex object.
    */
   void setPasteMode(String cls) throws OFMLException;
   
   /**
    * Returns the position insert mode of a sub object at a complex object.
    */
   String getPasteMode() throws OFMLException;
   
   /**
    * Sets a temporary article number, with the help of which a subordinate
    * article is addressed.
    */
   void setTempArticleSpec(String baseArtNr, String artCode,
                           ArticleCodeType codeType, String attachPkgId)
      throws OFMLException;
   
   /**
    * Returns a temporary article number with the help of which a subordinate
    * article is addressed.
    */
   Pair<String, String> getTempArticleSpec() throws OFMLException;

   /**
    * Sets the desired method for inserting subordinate objects.
    */
   void setMethod(String method) throws OFMLException;
   
   /**
    * Returns the desired method for inserting subordinate objects.
    */
   String getMethod() throws OFMLException;
   
   /**
    * Resets the inheritance of the method for inserting subordinate objects.
    */
   void clearMethod() throws OFMLException;

   /**
    * The method argument is typed Object, unlike setMethod, which takes a String.
    */
   ObjectPath addPart(String cls, Object method) throws OFMLException;

   boolean checkElementPosition(ObjectPath parts, Vector3 pos)
      throws OFMLException;
}
