/*
 * Adds setters to the read-only packaging info; every setter may throw ReadOnlyException, and
 * isEditable lets a caller check editability beforehand.
 */
package egr.eai.product;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyException;
import egr.eai.types.Quantity;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition.
 **/
//-------------------------------------------------------------------------------------------------
public interface IEditableArticlePackagingInfo extends IArticlePackagingInfo
{
   boolean isEditable();

   /**
    * The Quantity setters declare ArgumentException for rejected values, while the two int count
    * setters declare IllegalArgumentException instead.
    */
   void setWidth(Quantity width)
   throws
      ReadOnlyException,
      ArgumentException;

   void setHeight(Quantity height)
   throws
      ReadOnlyException, ArgumentException;

   void setDepth(Quantity depth)
   throws
      ReadOnlyException, ArgumentException;

   void setVolume(Quantity volume)
   throws
      ReadOnlyException, ArgumentException;

   void setTareWeight(Quantity tareWeight)
   throws
      ReadOnlyException, ArgumentException;

   void setNetWeight(Quantity netWeight)
   throws
      ReadOnlyException, ArgumentException;

   void setItemsPerPackUnit(int itemsPerPackUnit)
   throws
      ReadOnlyException, IllegalArgumentException;

   /**
    * Only the two counts have reset methods, and these declare no exceptions.
    */
   void resetItemsPerPackUnit();

   void setPackUnitsPerArticle(int packUnitsPerArticle)
   throws
      ReadOnlyException, IllegalArgumentException;

   void resetPackUnitsPerArticle();
}
