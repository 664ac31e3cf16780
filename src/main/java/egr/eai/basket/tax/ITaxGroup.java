/*
 * Groups ordered taxes under an identifier, with default type and category identifiers.
 */
package egr.eai.basket.tax;

import java.util.List;

public interface ITaxGroup {

    String getId();

    List<OrderedTax> getTaxes();

    String getDefaultTypeId();

    String getDefaultCategoryId();
}
