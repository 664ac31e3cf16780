package egr.eai.basket;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.fw.IService;
import egr.eai.ofml.OFMLException;
import egr.generic.Digest;
import egr.generic.Pair;

import java.nio.file.Path;

/**
 * An interface for obtaining the geometry of OFML article items.
 * May or may not use a (disk) cache internally.
 */
public interface IItemGeometryDatabase extends IService {

    /**
     * Returns the geometry of an OFML article item.
     * The file passed back by this method must not be deleted.
     * @param item The IOFMLArticleItem whose geometry file is to be found.
     * @return An absolute path to the geometry file, and the digest of its checksum.
     */
    Pair<Path, Digest> getItemGeometry(IOFMLArticleItem item)
            throws DataRegistrationException, DatabaseException,
                   OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
                   ArticleInstantiationException, InconsistentStateException;
}
