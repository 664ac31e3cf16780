/*
 * Immutable description of one catalog entry: its item type, name, optional icon path and label.
 * The type, name and label are required.
 */
package egr.eai.product.catalog;

import egr.generic.NullArgumentException;

import java.nio.file.Path;

public final class CatalogItem {
  private final CatalogItemType m_type;
  private final String m_name;
  /**
   * May be null because the constructor does not check it, so callers of getIcon must handle a
   * missing icon.
   */
  private final Path m_icon;
  private final String m_label;

  public CatalogItem(final CatalogItemType type, final String name, final Path icon, final String label) {
    if (type == null) {
      throw new NullArgumentException("type");
    }
    if (name == null) {
      throw new NullArgumentException("name");
    }
    if (label == null) {
      throw new NullArgumentException("label");
    }
    m_type = type;
    m_name = name;
    m_icon = icon;
    m_label = label;
  }

  public CatalogItemType getType() {
    return m_type;
  }

  /**
   * Returns the name given to the constructor.
   */
  public String getItemName() {
    return m_name;
  }

  public Path getIcon() {
    return m_icon;
  }

  public String getLabel() {
    return m_label;
  }
}
