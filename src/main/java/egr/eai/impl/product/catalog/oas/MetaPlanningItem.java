/*
 * A meta-planning catalog item whose workflow, class and argument strings are loaded from the
 * catalog lazily. The first getter call fetches all three together by item id and caches them in
 * m_data, and later calls reuse that record. A fetch failure reaches the caller as
 * CatalogDatabaseException.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.CatalogDatabaseException;
import egr.eai.product.catalog.IMetaPlanningCatalogItem;
import egr.eai.product.catalog.Visibility;
import egr.eai.util.PackageId;
import egr.generic.Flags;

final class MetaPlanningItem
extends AbstractCatalogItem
implements IMetaPlanningCatalogItem {


  private MetaPlanningData m_data;


  MetaPlanningItem(OASCatalog catalog, int id, String externalId,
      int textId, int imageId, int resourceId,
      PackageId catPkgId, Flags<Visibility> visibility) {
    super(catalog, id, externalId, textId, imageId, resourceId, catPkgId, visibility);
  }


  @Override
  ItemType getType() {
    return ItemType.MetaPlanning;
  }


// javadoc is inherited
  @Override
  public String getMetaPlanningWorkflow() throws CatalogDatabaseException {
    return getData().workflow;
  }

// javadoc is inherited
  @Override
  public String getMetaPlanningClass() throws CatalogDatabaseException {
    return getData().mpClass;
  }

// javadoc is inherited
  @Override
  public String getMetaPlanningArgument() throws CatalogDatabaseException {
    return getData().argument;
  }


  private MetaPlanningData getData() throws CatalogDatabaseException {
    // If the fetch throws, m_data stays null and the next getter call tries again.
    MetaPlanningData data = m_data;
    if (data == null) {
      data = getOASCatalog().fetchMetaPlanningData(getId());
      m_data = data;
    }
    return data;
  }


  static final class MetaPlanningData {


    final String workflow;
    final String  mpClass;
    final String argument;


    /**
     * The getters expect all three strings to be non-null; the checks run only when assertions are
     * enabled.
     */
    MetaPlanningData(String workflow, String mpClass, String argument) {
      assert workflow != null;
      assert mpClass  != null;
      assert argument != null;
      this.workflow = workflow;
      this.mpClass = mpClass;
      this.argument = argument;
    }

  }

}
