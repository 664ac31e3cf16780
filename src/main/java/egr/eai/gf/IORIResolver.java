/*
 * Resolves an ORI within a data category and a catalog to either a file Path or a URI. Failures
 * surface as PackageNotFoundException or NameNotFoundException.
 */
package egr.eai.gf;

import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.NameNotFoundException;
import egr.eai.util.CatalogId;
import egr.eai.util.ORI;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;

public interface IORIResolver
{
  Path getPath(DataCategory category, ORI ori, CatalogId catalogId) throws PackageNotFoundException, NameNotFoundException;
  /**
   * The overloads with subLibPath add a list of strings to the lookup.
   */
  Path getPath(DataCategory category, ORI ori, List<String> subLibPath, CatalogId catalogId)
      throws PackageNotFoundException, NameNotFoundException;

  URI getURI(DataCategory category, ORI ori, CatalogId catalogId) throws PackageNotFoundException, NameNotFoundException;
  URI getURI(DataCategory category, ORI ori, List<String> subLibPath, CatalogId catalogId)
      throws PackageNotFoundException, NameNotFoundException;
}
