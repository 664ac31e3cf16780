package egr.eai.ofml.oi;

import egr.eai.ofml.Name;
import egr.eai.ofml.NoSuchInterfaceException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectNotFoundException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.Symbol;

import java.util.List;

/**
 * Objects can be grouped into classes. Class is an object type characterized or
 * defined by object properties. Intermediates between class and object are
 * <i>interfaces</i>. Interfaces allow extensive access to objects of an object
 * class. For the object model, interfaces are grouped to interface classes.
 */
public interface MObject
{
   /**
    * equals and hashCode are declared in the contract, so implementations must keep the two
    * consistent with each other.
    */
   boolean equals(Object obj);
   int hashCode();

   /**
    * Allow method calls of a <code>MObject</code> based on its object path and
    * the desired method name, with or without return value.
    */
   void _invoke(String method, Object[] args) throws OFMLException;

   /**
    * Allow method calls of a <code>MObject</code> based on its object path and
    * the desired method name, with or without return value.
    */
   <T> T _invoke(Class<T> rtype, String method, Object[] args)
      throws OFMLException;

   /**
    * A new interface can be created by the associated object with the interface
    * class ID. When querying, a new unique interface pointer is requested to an
    * ID.
    */
   <T extends MObject> T cast(Class<T> type)
      throws ObjectNotFoundException, NoSuchInterfaceException, OFMLException;

   /**
    * Similar to <code>cast</code>, but does not throw
    * <code>NoSuchInterfaceException</code>.
    */
   <T extends MObject> T as(Class<T> type)
      throws ObjectNotFoundException, OFMLException;

   /**
    * Returns the type of this <code>MObject</code>.
    */
   Name getType() throws OFMLException;

   /**
    * Returns whether this <code>MObject</code> is of the given type (or one of
    * its subtypes).
    */
   boolean isA(Name type) throws OFMLException;

   /**
    * Returns whether this <code>MObject</code> belongs to the category of the
    * given symbol.
    */
   boolean isCat(Symbol cat) throws OFMLException;

   /**
    * This is the only accessor here that declares no OFMLException.
    */
   ObjectPath getPath(); 

   MObject getFather() throws OFMLException;

   MObject getRoot() throws OFMLException;

   List<MObject> getChildren() throws OFMLException;

   List<MObject> getElements() throws OFMLException;
}
