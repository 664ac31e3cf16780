package egr.eai.product;

import egr.eai.types.Money;
import egr.eai.util.TranslationMap;
import egr.generic.LanguageTags;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition
 **/
//-------------------------------------------------------------------------------------------------
public abstract interface IPriceItem
{
   /**
    * Get TEXT price item data.
    */
   String getText(String langTag);

   /**
    * Get TEXTS price item data.
    */
   TranslationMap getTexts(LanguageTags langTag);

   /**
    * Get gross sales price (including taxes).
    */
   Money getGrossSalesPrice();

   /**
    * Get net sales price (without taxes).
    */
   Money getNetSalesPrice();

   /**
    * Get sales price (without taxes).
    */
   Money getSalesPrice();

   /**
    * Get purchase price (without taxes).
    */
   Money getPurchasePrice();
}
