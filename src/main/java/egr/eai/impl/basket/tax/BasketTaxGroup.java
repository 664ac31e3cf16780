/*
 * Basket tax group; its ID and default type and category IDs go to TaxGroupBase, or are taken from
 * another group.
 */
package egr.eai.impl.basket.tax;

import egr.eai.basket.tax.ITaxGroup;

final class BasketTaxGroup extends TaxGroupBase
{
   /* package */ BasketTaxGroup(String id, String defaultTypeId, String defaultCategoryId)
   {
      super(id, defaultTypeId, defaultCategoryId);
   }

   /* package */ BasketTaxGroup(ITaxGroup src)
   {
      super(src);
   }
}
