/*
 * Read-only packaging data of an article: dimensions, volume and weights as Quantity values, plus
 * two int counts.
 */
package egr.eai.product;

import egr.eai.types.Quantity;

//-------------------------------------------------------------------------------------------------
/**
 * Interface Definition.
 **/
//-------------------------------------------------------------------------------------------------
public interface IArticlePackagingInfo
{
   Quantity getWidth();

   Quantity getHeight();

   Quantity getDepth();

   Quantity getVolume();

   Quantity getTareWeight();

   Quantity getNetWeight();

   int getItemsPerPackUnit();

   int getPackUnitsPerArticle();
}
