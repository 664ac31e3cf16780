/*
 * An OFMLException whose message lists the object path, package id, base article number, article
 * code and code type, which are passed as format arguments to the superclass.
 */
package egr.eai.ofml.oi;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.util.PackageId;

public class MigratableArticleException extends OFMLException
{
   private static final long serialVersionUID = -2003301833150689366L;

   public MigratableArticleException(ObjectPath obj, PackageId pkgId,
      String baseArtNr, String artCode, ArticleCodeType codeType)
   {
      super("obj=%s, pkgId=%s, baseArtNr=%s, artCode=%s, codeType=%s",
            obj, pkgId, baseArtNr, artCode, codeType);
   }
}
