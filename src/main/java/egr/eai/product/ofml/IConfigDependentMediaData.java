package egr.eai.product.ofml;

import egr.eai.exceptions.ArgumentException;

import java.util.List;

/**
 * Represents the content of the configuration-dependent
 * media information table.
 */
public interface IConfigDependentMediaData {
   
   /**
    * Returns a list of all entries for the given catalog and article ID.
    */
   public List<ConfigDependentMediaInfo> fetchMediaInfo(
      String catalogNumber, 
      String articleId
   );
   
   /**
    * Returns a list of all entries for the given catalog and article ID
    * that match the given property values. The return value contains every
    * entry from the database that is compatible with the given values.
    * 
    * @throws ArgumentException If an argument is invalid.
    */
   public List<ConfigDependentMediaInfo> fetchMediaInfo(
      String catalogNumber, 
      String articleId,
      String xRef1,
      String xRef2,
      String xRef3
   ) throws ArgumentException;
   
}
