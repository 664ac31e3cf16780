/*
 * A list of ListPrice elements: the DecodableXMLList base is given the ListPrice tag name and a
 * ListPrice constructor.
 */
package egr.eai.impl.product.gldf.model.proddefs;

import egr.eai.impl.product.gldf.model.types.DecodableXMLList;

import java.util.function.Supplier;

public final class ListPrices extends DecodableXMLList<ListPrices, ListPrice> {
public static final String TAG_NAME = "ListPrices";

@Override
protected String getElementTagName() {
   return ListPrice.TAG_NAME;
}

@Override
protected Supplier<ListPrice> getElementConstructor() {
   return ListPrice::new;
}
}
