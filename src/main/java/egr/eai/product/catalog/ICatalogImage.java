/*
 * Metadata of one catalog image: purpose, language, high-resolution flag, pixel size, name and
 * file path.
 */
package egr.eai.product.catalog;

import egr.epr.LanguageTag;

import java.nio.file.Path;

public interface ICatalogImage {
  ImagePurpose getPurpose();

  LanguageTag getLanguage();

  boolean isHighRes();

  int getWidth();

  int getHeight();

  String getName();

  Path getPath();
}
