/*
 * Carries a column sort order in XML form and converts it in both directions, filling in defaults
 * for missing flags on input.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.ColumnId;
import egr.eai.basket.ColumnSortOrder;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ColumnSortOrder")
public final class WSColumnSortOrder {
  @XmlAttribute(required = true)
  public String columnId;

  @XmlAttribute
  public Boolean ascending;

  @XmlAttribute
  public Boolean undefinedFirst;


  public WSColumnSortOrder() {
  }

  WSColumnSortOrder(ColumnSortOrder sortOrder) {
    this.columnId = sortOrder.getColumnId().toString();
    this.ascending = sortOrder.isAscending();
    this.undefinedFirst = sortOrder.isUndefinedFirst();
  }

  ColumnSortOrder convert() throws IllegalArgumentException  {
    ColumnId columnId = ColumnId.fromString(this.columnId);
    // A missing ascending flag means ascending, and a missing undefinedFirst follows the ascending
    // value. For example, ascending=false with no undefinedFirst puts undefined values last. An
    // unparsable column id ends with an IllegalArgumentException from ColumnId.fromString.
    boolean ascending = (this.ascending != null) ? this.ascending : true;
    boolean undefinedFirst = (this.undefinedFirst != null) ? this.undefinedFirst : ascending;
    return new ColumnSortOrder(columnId, ascending, undefinedFirst);
  }

  /**
   * A null sort order maps to null.
   */
  static WSColumnSortOrder convert(ColumnSortOrder sortOrder) {
    return (sortOrder != null) ? new WSColumnSortOrder(sortOrder) : null;
  }
}
