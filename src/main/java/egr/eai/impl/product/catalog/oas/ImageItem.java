/*
 * Holds one image resource's metadata (purpose, language, high-res flag, width and height)
 * together with its file name and owning package id. Equality, hashing and ordering use only those
 * five metadata fields. Two images that differ only in file name or package therefore compare
 * equal, and a sorted set keeps just one of them. getPath finds the file on demand by resolving
 * the name against the catalog's image directory for the package.
 */
package egr.eai.impl.product.catalog.oas;

import egr.eai.product.catalog.ICatalogImage;
import egr.eai.product.catalog.ImagePurpose;
import egr.eai.util.PackageId;
import egr.epr.LanguageTag;
import egr.generic.io.Paths;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/**
 * Represents an image file resource stored in a package indexed by the catalog.
 */
final class ImageItem
extends CatalogData
implements Comparable<ImageItem>, ICatalogImage {


  private final ImagePurpose m_purpose;
  private final LanguageTag m_language;
  private final boolean m_highRes;
  private final int m_width;
  private final int m_height;
  private final String m_file;
  private final PackageId m_catPkgId;


  /**
   * Zero sizes are allowed; nulls and negative sizes are caught only when assertions are enabled.
   */
  ImageItem(OASCatalog catalog, ImagePurpose purpose,
      LanguageTag language, boolean highRes, int width, int height, String file,
      PackageId catPkgId) {
    super(catalog);
    assert purpose != null;
    assert language != null;
    assert width >= 0;
    assert height >= 0;
    assert file != null;
    assert catPkgId != null;
    m_purpose = purpose;
    m_language = language;
    m_highRes = highRes;
    m_width = width;
    m_height = height;
    m_file = file;
    m_catPkgId = catPkgId;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof ImageItem) {
      ImageItem i = (ImageItem) other;
      return m_purpose.equals(i.m_purpose)
          && m_language.equals(i.m_language)
          && m_highRes == i.m_highRes
          && m_width == i.m_width
          && m_height == i.m_height;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Combines the same five fields that equals compares, so equal items get equal hashes.
    int hc = 5;
    hc = 23 * hc + m_purpose.hashCode();
    hc = 23 * hc + m_language.hashCode();
    hc = 23 * hc + (m_highRes ? 1 : 0);
    hc = 23 * hc + m_width;
    hc = 23 * hc + m_height;
    return hc;
  }

  @Override
  public int compareTo(ImageItem other) {
    // Order is purpose, then language, then high-res flag (false first), then width, then height;
    // e.g. two items differing only in width 100 and 200 put the 100-wide one first.
    int result = m_purpose.compareTo(other.m_purpose);
    if (result == 0) {
      result = m_language.compareTo(other.m_language);
      if (result == 0) {
        result = Boolean.compare(m_highRes, other.m_highRes);
        if (result == 0) {
          result = Integer.compare(m_width, other.m_width);
          if (result == 0) {
            result = Integer.compare(m_height, other.m_height);
          }
        }
      }
    }
    return result;
  }

  @Override
  public ImagePurpose getPurpose() {
    return m_purpose;
  }

  @Override
  public LanguageTag getLanguage() {
    return m_language;
  }

  @Override
  public boolean isHighRes() {
    return m_highRes;
  }

  @Override
  public int getWidth() {
    return m_width;
  }

  @Override
  public int getHeight() {
    return m_height;
  }

  @Override
  public String getName() {
    return m_file;
  }

  @Override
  public Path getPath() {
    // If the catalog has no directory for the package, there is nothing to resolve against, so
    // null is returned.
    Path dir = getOASCatalog().getImageDirectory(m_catPkgId);
    if (dir == null) {
      return null;
    }
    Path path = null;
    try {
      path = Paths.gResolveRelativePath(dir, m_file);
    } catch (InvalidPathException e) {
      // the file name cannot be resolved to a valid path; null is returned
    }
    return path;
  }

}
