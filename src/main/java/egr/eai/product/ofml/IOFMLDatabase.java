package egr.eai.product.ofml;

import egr.eai.util.PackageId;
import egr.generic.Triple;

import java.util.List;

/**
 * Interface for database operations on data linked with OFML content.
 */
public interface IOFMLDatabase extends AutoCloseable {

   /**
    * Overridden without a throws clause, so a try-with-resources block needs no catch for
    * Exception.
    */
   @Override
   public void close();
   
   public IConfigDependentMediaData getConfigDependentMediaData();
   
   public PackageId getMaterialPackage();
   
   public String getEPDFPropValPrefix();
   
   /**
    * Reads package options stored in the options table.
    * @return Triples of option values.
    */
   public List<Triple<String, String, String>> readEPDFProductDbOptions();
   
}
