package egr.eai.product.ofml;

import egr.eai.dsr.IPackage;
import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.gdr.GDRValue;

/**
 * Abstraction layer for database services.
 */
public interface IProductDb {

   /**
    * Returns the catalog ID to which this database belongs.
    * @return Catalog ID.
    */
   public CatalogId getCatalogId();
   
   /**
    * Returns the package ID to which this database belongs.
    * @return Package ID.
    */
   public PackageId getPackageId();
   
   /**
    * Returns the package to which this database belongs.
    * @return Package.
    */
   public IPackage getPackage();
   
   /**
    * Returns an OFML value from a product database.
    * @param language Language used for formatting the value.
    * @param property Property ID of the requested value.
    * @param value Value for the key column.
    * @return OFML value.
    * @throws DatabaseException Database error.
    * @throws DataProcessingException Failed to calculate complex values or resources of invalid values.
    */
   public GDRValue getOFMLValue(String language, PropId property, GDRValue value) throws DatabaseException, DataProcessingException;
   
   /**
    * Returns a product data value from a product database.
    * @param language Language used for formatting the value.
    * @param property Property ID of the requested value.
    * @param value Value for the key columns.
    * @return Product data value.
    * @throws DatabaseException Database error.
    * @throws DataProcessingException Failed to calculate complex values or resources of invalid values.
    * @throws PropertyValueException Invalid property value.
    */
   public GDRValue getProdDataValue(String language, PropId property, GDRValue value) throws DatabaseException, DataProcessingException, PropertyValueException;
   
   /**
    * Returns information about a property or property value.
    * @param language Language used for formatting the requested information.
    * @param property Property of the requested information.
    * @param value Property value.
    * @param currency Currency used for formatting values typed as money.
    * @return Information formatted as a string.
    * @throws DatabaseException Database error.
    * @throws DataProcessingException Failed to calculate complex values or resources of invalid values.
    * @throws PropertyValueException Invalid property value.
    */
   public String getPropInfo(String language, PropId property, GDRValue value, String currency) throws DatabaseException, DataProcessingException, PropertyValueException;
   
}
