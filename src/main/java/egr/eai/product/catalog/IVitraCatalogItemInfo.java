package egr.eai.product.catalog;

/**
 * The IVitraCatalogItemInfo interface is used to access the attributes of catalog-item
 * representations used by the VITRA catalog standard.
 */
public interface IVitraCatalogItemInfo extends ICatalogItemInfo {
  /**
   * Returns the image name.
   *
   * @return the image name
   */
  String getImageName();

  /**
   * Returns the image path.
   *
   * @return the image path
   */
  String getImagePath();

  /**
   * Returns the background color.
   *
   * @return the background color
   */
  int getBackgroundColor();

  /**
   * Returns the text color.
   *
   * @return the text color
   */
  int getTextColor();

  /**
   * Returns the text font.
   *
   * @return the text font
   */
  String getTextFont();

  /**
   * Returns the text at position i of the item's text array. Which values of i are valid depends
   * on the implementing class.
   */
  String getText(int i); // ith String within the array

  /**
   * Returns the collection.
   *
   * @return the text
   */
  String getCollection();

  /**
  * Returns the family.
  *
  * @return the text
  */
  String getFamily();
}
