/*
 * A method-call catalog item whose call type, context and call text are fetched from the catalog
 * by item id on first use and cached in m_data. All three getters share that one cached
 * MethodCallData, so a single database fetch serves them all, and a failed fetch surfaces as
 * CatalogDatabaseException.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.IMethodCallCatalogItem;
import egr.eai.product.catalog.MethodCallType;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.PackageId;
import egr.generic.Flags;

final class MethodCallItem
extends AbstractCatalogItem
implements IMethodCallCatalogItem {


  private MethodCallData m_data;


  MethodCallItem(OASCatalog catalog, int id, String externalId,
      int textId, int imageId, int resourceId,
      PackageId catPkgId, Flags<Visibility> visibility) {
    super(catalog, id, externalId, textId, imageId, resourceId, catPkgId, visibility);
  }


  @Override
  ItemType getType() {
    return ItemType.MethodCall;
  }


// javadoc is inherited
  @Override
  public MethodCallType getMethodCallType() throws CatalogDatabaseException {
    return getData().mcType;
  }

// javadoc is inherited
  @Override
  public String getMethodCallContext() throws CatalogDatabaseException {
    return getData().context;
  }

// javadoc is inherited
  @Override
  public String getMethodCall() throws CatalogDatabaseException {
    return getData().call;
  }


  private MethodCallData getData() throws CatalogDatabaseException {
    // A failed fetch leaves m_data null, so the next getter call retries the lookup.
    MethodCallData data = m_data;
    if (data == null) {
      data = getOASCatalog().fetchMethodCallData(getId());
      m_data = data;
    }
    return data;
  }


  static final class MethodCallData {


    final MethodCallType mcType;
    final String context;
    final String call;


    /**
     * Nulls are rejected only when assertions are enabled; otherwise the getters return whatever
     * the catalog supplied.
     */
    MethodCallData(MethodCallType mcType, String context, String call) {
      assert mcType != null;
      assert context != null;
      assert call != null;
      this.mcType = mcType;
      this.context = context;
      this.call = call;
    }

  }

}
