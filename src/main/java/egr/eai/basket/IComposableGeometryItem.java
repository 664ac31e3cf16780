package egr.eai.basket;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.ServiceNotSupportedException;
import egr.eai.ofml.OFMLException;
import egr.eai.types.Vector3;
import egr.eai.types.Versor;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.Digest;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Interface of a composable geometry item.
 * Is used to access the data of an item that can be composed into a bigger geometry item, e.g. a
 * set article.
 */

public interface IComposableGeometryItem extends IBasketItem {
    boolean isComposeEnabled();
    void setComposeEnabled(boolean enable);

    Vector3 getPosition();
    void setPosition(Vector3 pt);

    Versor getRotation();
    void setRotation(Versor r);

    /**
     * Check isScalable before calling setScale, which can throw OperationNotSupportedException.
     */
    boolean isScalable();
    Vector3 getScale();
    void setScale(Vector3 s) throws OperationNotSupportedException;

    URI getGeometry();
    /**
     * Check isSetGeometrySupported first. setGeometry can throw OperationNotSupportedException,
     * and ArgumentException for the URI.
     */
    void setGeometry(URI geometry) throws ArgumentException, OperationNotSupportedException;

    boolean isSetGeometrySupported();

    PartGeometry getPartGeometry()
        throws ServiceNotSupportedException, DataRegistrationException, DatabaseException,
               OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
               ArticleInstantiationException, InconsistentStateException;

    /**
     * Information about a package (or a part of one) used in an OFML object.
     */
    final class PackageInformation {
        private final CatalogId m_catId;
        private final ImmutableList<PackageId> m_pkgIds;

        /**
         * Both arguments must be non-null, otherwise NullArgumentException is thrown. The ids are
         * stored through Immutable.copy and exposed as an ImmutableList.
         */
        public PackageInformation(CatalogId catId, List<PackageId> pkgIds) {
            if (catId == null)
                throw new NullArgumentException("catId");
            if (pkgIds == null)
                throw new NullArgumentException("pkgIds");
            // Partial package ids are rejected only when assertions are enabled. Without -ea they
            // are accepted.
            assert pkgIds.stream().noneMatch(PackageId::isPartial);
            m_catId = catId;
            m_pkgIds = Immutable.copy(pkgIds);
        }

        /** @return The ID of the catalog that is the source of the package(s) */
        public CatalogId getCatalogId() { return m_catId; }

        /** @return The IDs of the packages */
        public ImmutableList<PackageId> getPackageIds() { return m_pkgIds; }
    }

    /**
     * Container for geometry-related information on some part of an item.
     */
    final class PartGeometry {
        private final Path m_path;
        private final Digest m_geoCksum;
        private final ImmutableList<PackageInformation> m_pkgInfo;

        /**
         * Sentinel for "no geometry". The class does not override equals, so test against it with
         * ==.
         */
        public static final PartGeometry INVALID = new PartGeometry();

        /**
         * All three arguments must be non-null. The package list is stored through Immutable.copy.
         */
        public PartGeometry(Path path, Digest geoCksum,
                            List<PackageInformation> pkgInfo) {
            if (path == null)
                throw new NullArgumentException("path");
            if (geoCksum == null)
                throw new NullArgumentException("geoCksum");
            if (pkgInfo == null)
                throw new NullArgumentException("pkgInfo");

            m_path = path;
            m_geoCksum = geoCksum;
            m_pkgInfo = Immutable.copy(pkgInfo);
        }

        /**
         * Used only for INVALID. It sets values that the public constructor would not check.
         */
        private PartGeometry() {
            m_path = Paths.get("");
            m_geoCksum = Digest.NIL;
            m_pkgInfo = Immutable.emptyList();
        }

        /** Get the path of the geometry of the item. */
        public Path getGeometryPath() { return m_path; }
        /** Get the checksum of the geometry of the item. */
        public Digest getGeometryChecksum() { return m_geoCksum; }
        /** Get the package information for this part.
         *
         * @return Information about the packages used in the geometry.
         */
        public ImmutableList<PackageInformation> getPackageInformation() {
            return m_pkgInfo;
        }
    }
}
