package egr.eai.product.ocd;

import egr.eai.exceptions.DataProcessingException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.product.IPriceItem;
import egr.eai.product.PropChangeFlag;
import egr.eai.product.PropId;
import egr.eai.product.PropertyValueException;
import egr.eai.product.ReadOnlyPropertyException;
import egr.eai.product.SetPropValueFlag;
import egr.eai.product.UnknownPropertyException;
import egr.eai.product.ofml.IPropDef;
import egr.generic.Flags;
import egr.generic.Pair;
import egr.generic.gdr.GDRValue;

import java.util.Currency;
import java.util.List;
import java.util.Map;

/**
 * Interface for triggering database operations on a product database.
 */
public interface IOCDConfiguration {
   
   /**
    * Returns the OCD product database on which this configuration is based.
    * @return Non-null product database.
    */
   public IOCDProductDb getProductDatabase();
   
   /**
    * Returns the manufacturer ID for the specified product database.
    * @return Non-empty string.
    */
   public String getManufacturerId();
   
   /**
    * Returns the series ID used to configure this product.
    * @return Non-empty string.
    */
   public String getSeriesId();
   
   /**
    * Returns the article ID set via setPropertyValue.
    * @return Article id or an empty string if no article ID is set.
    */
   public String getArticleId();

   /**
    * Returns the final article spec including all product architecture specific variations.
    * @return Article spec or an empty string if no article ID is set.
    * @throws DatabaseException If a database error occurs.
    * @throws DataProcessingException If a variant code for the database cannot be calculated.
    */
   public String getFinalArticleSpec() throws DatabaseException, DataProcessingException;
   
   /**
    * Generates a variant code to be used as search code for material and surface values.
    * @return Non-null variant code.
    * @throws DatabaseException Thrown for database errors.
    * @throws DataProcessingException If a variant code for the database cannot be calculated.
    */
   public String getVariantCode() throws DatabaseException, DataProcessingException;

   /**
    * Generates a variant code to be used as search code for OFML properties.
    * @return Non-null variant code.
    * @throws DatabaseException Thrown for database errors.
    * @throws DataProcessingException If a variant code for the database cannot be calculated.
    */
   public String getOFMLVariantCode() throws DatabaseException, DataProcessingException;
   
   /**
    * Generates a human-readably short description of the current configuration set for the product database.
    * @param separator Separator used to separate values.
    * @return Description of the current configuration set.
    */
   public String getShortText(String separator);
   
   /**
    * Generates a human-readably long description of the current configuration set for the product database.
    * @param separator Separator used to separate values.
    * @return Description of the current configuration set.
    */
   public String getLongText(String separator);
   
   /**
    * Generates a human-readably feature description (consumers text) of the current configuration set for the product database.
    * @param separator Separator used to separate values.
    * @return Description of the current configuration set.
    */
   public String getFeatureDescription(String separator);
   
   /**
    * Generates price information for the article and its properties or an pair with invalid values and an empty list if no article ID is set.
    * @param currency Currency used for the price calculation.
    * @return A non-null pair with (a) a price item with valid data if an article ID is set and (b) a list of property price information.
    * @throws DatabaseException Thrown for database errors.
    * @throws OCDException Thrown because of invalid data for price calculation.
    */
   public Pair<IPriceItem, List<? extends IPriceItem>> getArticlePrice(Currency currency) throws DatabaseException, OCDException;
   
   /**
    * Returns a property class list sorted by position and an empty list if no article has been set yet.
    * @return Sorted property class list. Each key-value pair contains: (a) prop. class. id, (b) prop. class text.
    * @throws DataAccessException If data cannot be fetched from the database because of invalid field values in the database, etc.
    */
   public List<Pair<String, String>> getPropertyClasses(String pyParamValue) throws DataAccessException;  //Parameter darf NICHT null sein!!! NICHT UNGEPRÜFT DURCHREICHEN!!!
   
   /**
    * 
    * Returns the property definition for a specified property.
    * 
    * @param property ID of the property for which property information is requested.
    * @param pyClass Property class ID to localize the prop. value. Must be null if getPropertyClasses returns no property classes.
    * @param currency Currency used for formatting money values.
    * @param language Language used for formatting.
    * @return A non-null property info object with values localized based on the session language.
    * @throws UnknownPropertyException Unknown property or the current configuration does not allow to get a definition for the specified property.
    * @throws DatabaseException Thrown for database errors.
    * @throws OCDException Thrown for processing errors.
    */
   public IPropDef getPropertyDefinition(PropId property, String pyClass, Currency currency, int language)
      throws UnknownPropertyException, DatabaseException, OCDException;

   /**
    * 
    * returns a list of property definitions for a given property class
    * 
    * @param pyClass Property class ID to localize the prop. value. Must be null if getPropertyClasses returns no property classes.
    * @param currency Currency used for formatting money values.
    * @param language Language used for formatting.
    * @return Property definitions of the property class.
    * @throws DataAccessException If data cannot be fetched from the database because of invalid field values in the database, etc.
    * @throws EvalException If an expression in the database cannot be evaluated.
    */
   public List<? extends IPropDef> getPropertyDefinitions(String pyClass, Currency currency, int language)  throws DataAccessException, EvalException; //Parameter darf NICHT null sein!!!

   
   /**
    * Sets or updates a property value. Multiple changes of one or more properties are immediately applied.
    * @param property ID of the property to set or update.
    * @param newValue New value. Must be of the appropriate type.
    * @param flags A set with tags indicating additional properties for the value changes.
    * @return A set with tags indicating changes to the database state as a result of the configuration (may be empty).
    * @throws UnknownPropertyException Unknown property or this object has already been closed and cannot be used anymore.
    * @throws ReadOnlyPropertyException The specified property is a read-only property.
    * @throws PropertyValueException Invalid property value or type not matching.
    * @throws DataAccessException If data cannot be fetched from the database because of invalid field values in the database, etc.
    * @throws EvalException If an expression in the database cannot be evaluated.
    */
   public Flags<PropChangeFlag> setPropertyValue(
      PropId property,                   
      GDRValue newValue,                 
      Flags<SetPropValueFlag> flags) 
   throws UnknownPropertyException, ReadOnlyPropertyException, PropertyValueException, DataAccessException, EvalException;
   
   /**
    * Used to update variables stored in an instance of the product database.
    * @param variables Map of variables to be set.
    * @return A list with property IDs and values that have changed as a result of updating the variables.
    * @throws DatabaseException Thrown for database errors.
    */
   public List<Pair<String, ?>> updateODBParameters(Map<String, GDRValue> variables) throws DatabaseException;
   
}
