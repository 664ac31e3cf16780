package egr.eai.basket;

import egr.eai.dsr.DataRegistrationException;
import egr.eai.dsr.IPackage;
import egr.eai.dsr.PackageNotFoundException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.OFMLRuntime;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.AddStateCode;
import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.product.IPropEditModel;
import egr.eai.product.PropNameMode;
import egr.eai.product.catalog.ICatalog;
import egr.eai.util.CatalogId;
import egr.generic.Digest;
import egr.generic.Flags;
import egr.generic.Pair;

import java.net.URI;
import java.util.Collection;
import java.util.List;

/**
 * Basket interface to an OFML article.
 */
public interface IOFMLArticleItem extends IArticleItem {

    /** Returns the article spec of the given type. */
    @Override
    public String getArticleSpec(ArtSpecType specType);

    /** Associates with this article a generated preview image to be shown in the basket's table
     * view. */
    public void setGeneratedImage(URI imageURI)
        throws ArgumentException, InconsistentStateException;

    /** Returns the catalog associated with this OFML article.  Callers should not hang on to the
     * result of this call. */
    public ICatalog getCatalog()
        throws ArticleDataNotFoundException, InconsistentStateException;

    /** Returns the package in which this article is contained.  Callers should not hang on to the
     * result of this call. */
    public IPackage getArticlePackage()
        throws ArticleDataNotFoundException, PackageNotFoundException, InconsistentStateException;

    /** Returns the OFML runtime in which this object is instantiated, or null
     * if the object has not yet been instantiated. */
    public OFMLRuntime getOFMLRuntime() throws InconsistentStateException;

  /** Returns an object path on this article's object, instantiating the
     * object in an OFML runtime if it hasn't been instantiated before. */
    public ObjectPath getObjectPath(Flags<GetObjectPathFlag> flags)
        throws DataRegistrationException, DatabaseException,
               OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
               ArticleInstantiationException, InconsistentStateException;

    /** Returns an existing object path on this article's object, or an empty
     * object path if the object has not yet been instantiated. */
    public ObjectPath getKnownObjectPath() throws InconsistentStateException;

    /** Unlocks the underlying OFML object for changes in PropEdit.
     * This method must be called prior to propedit-based  modifications of the item. */
    public void unlockObject() throws InconsistentStateException;

    /**
     * Like getUpdateState(), but checked against the given catalog IDs. The returned pair adds a
     * CatalogId to the update state.
     */
    public Pair<OFMLUpdateState, CatalogId> getUpdateState(Collection<CatalogId> catalogIds) throws InconsistentStateException;

    /** Returns basic information on whether this article can be updated from its current
     *  package version to a more recent one. */
    public OFMLUpdateState getUpdateState() throws InconsistentStateException;

    /** Returns basic information on whether this article can be updated from its current
     *  package version to a more recent one, as already known to this item. */
    public OFMLUpdateState getKnownUpdateState() throws InconsistentStateException;

    /** Updates this article item to the latest observed version of its underlying product. */
    public void updateToCurrentPD()
        throws ArticleMigrationRequiredException,
               ArticleDataNotFoundException,
               DataRegistrationException, DatabaseException,
               OFMLException, ArticleInstantiationException, InconsistentStateException;

    /** Discards existing pre-migration data and migrates the article to its current product
     * data. */
    public void migrateToCurrentPD() throws InconsistentStateException;

    /** Returns a dynamic object editor for this article's object in propedit style. */
    public IPropEditModel getPropertyEditor(PropNameMode mode);

    /** Returns an add state code for an article item.  The questionid for the add state code is the parameter. */
    String getAddStateCode(String statecodeQuestion);

    /** Returns a list of all add state codes. */
    public List<AddStateCode> getAddStateCodes();



    // Support for artifacts from catalog migration

    public boolean hasBeenMigrated();
    /**
     * Pre-migration data describes the article before catalog migration. migrateToCurrentPD
     * discards it, so read it before calling that method.
     */
    public String getPreMigrationArticleNumber();

    /**
     * Returns the features recorded before migration, as opposed to the current product data.
     */
    public List<ArticleFeature> getPreMigrationFeatures();
    /**
     * May throw OperationNotSupportedException, so callers must handle items that keep their
     * pre-migration data.
     */
    public void resetPreMigrationData() throws OperationNotSupportedException;


    /** Computes and returns a geometry checksum for the 3D geometry associated with this basket
        item, including geometry associated with its subobjects. */
    public Digest getGeometryChecksum(Flags<GeometryChecksumFlag> flags)
        throws DataRegistrationException, DatabaseException,
               OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
               ArticleInstantiationException, InconsistentStateException;

    /** This method retrieves the geometry checksum associated to a particular
     *  digestKey.
     *
     *  @param digestKey
     *      the key to be used to select the geometry
     *      for computing the digest
     *  @param flags
     *      the flags that are applied to the computed digest
     *  @return
     *       the computed digest
     */
    public Digest computeGeometryChecksum(Flags<GeometryChecksumFlag> flags, String digestKey)
        throws DataRegistrationException, DatabaseException,
               OFMLException, ArticleDataNotFoundException, ArticleMigrationRequiredException,
               ArticleInstantiationException, InconsistentStateException;

    /**
     * Declares OperationNotSupportedException, so some items cannot refresh their tax info.
     * Callers must handle that case as well as the data and ID lookup failures.
     */
    public void updateArticleTaxInfo()
        throws OperationNotSupportedException, OFMLException, UnknownItemIdException,
               InconsistentStateException, ArticleDataNotFoundException, DataRegistrationException;

    /**
     * Returns Boolean rather than boolean. Unboxing a null result in a condition would throw
     * NullPointerException, so compare with Boolean.TRUE.
     */
    public Boolean isSalesOnlyArticle() ;

    /**
     * Boolean wrapper as above; compare with Boolean.TRUE instead of unboxing.
     */
    public Boolean isSalesOnlyAggregate() ;
    
    /**
     * Boolean wrapper as above; a null result must not be unboxed directly.
     */
    public Boolean getHasGLDFInfoHint();   
}
