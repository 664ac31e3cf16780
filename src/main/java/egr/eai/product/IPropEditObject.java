/*
 * Declares an object whose property values are fetched and stored as strings per object type and
 * property key; storing also takes an interactive flag and may throw PropertyException.
 */
package egr.eai.product;

import egr.eai.exceptions.ArgumentException;

import java.util.List;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public interface IPropEditObject
{
   List<String> getObjectTypes();
   String fetchValue(String objectType, String propKey) throws ArgumentException;
   void storeValue(String objectType, String propKey, String propValue, boolean interactive)
      throws ArgumentException, PropertyException;
}
