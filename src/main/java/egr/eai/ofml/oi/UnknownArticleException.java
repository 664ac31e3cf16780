/*
 * Signals that an article could not be resolved from its package, base article number and article
 * code.
 */
package egr.eai.ofml.oi;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.util.PackageId;

public class UnknownArticleException extends OFMLException {
    private static final long serialVersionUID = -4882165867462664676L;

    public UnknownArticleException(ObjectPath obj, PackageId pkgId, String baseArtNr, String artCode, ArticleCodeType codeType) {
        // Formats all five identifying values into the message through the superclass's
        // format-string constructor.
        super("obj=%s, pkgId=%s, baseArtNr=%s, artCode=%s, codeType=%s", obj, pkgId, baseArtNr, artCode, codeType);
    }
}
