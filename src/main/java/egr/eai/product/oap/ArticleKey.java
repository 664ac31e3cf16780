package egr.eai.product.oap;

import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;

/**
 * Set of keys for unique access to article information.
 */
public final class ArticleKey
{
	//##############################################################################
	// Implementation
	//##############################################################################
	public final CatalogId			catalogId;
	public final PackageId			packageId;
	public final String				manufacturerId;
	public final String				seriesId;
	public final String				articleId;
	public final String				propVarCode;
	public final String				metaTypeId;

	/**
	 * Constructor.
	 * @param catalogId			The catalog identifier.
	 * @param packageId			The package (revision) identifier.
	 * @param manufacturerId	The manufacturer identifier.
	 * @param seriesId			The article series identifier.
	 * @param articleId			The article identifier.
	 * @param propVarCode		The property variant code.
	 * @param metaTypeId		The article meta type identifier.
	 */
	public							ArticleKey
										( CatalogId catalogId, PackageId packageId,
										  String manufacturerId, String seriesId,
										  String articleId, String propVarCode, String metaTypeId )
	{
		// All seven parts are required, and the first null argument found throws
		// NullArgumentException naming that argument. Empty strings are not rejected.
		if( catalogId == null )
			throw new NullArgumentException( "catalogId" );
		if( packageId == null )
			throw new NullArgumentException( "packageId" );
		if( manufacturerId == null )
			throw new NullArgumentException( "manufacturerId" );
		if( seriesId == null )
			throw new NullArgumentException( "seriesId" );
		if( articleId == null )
			throw new NullArgumentException( "articleId" );
		if( propVarCode == null )
			throw new NullArgumentException( "propVarCode" );
		if( metaTypeId == null )
			throw new NullArgumentException( "metaTypeId" );
		// The fields are public and final, so a key cannot change after construction. Equality is
		// Object identity, since equals and hashCode are not overridden.
		this.catalogId = catalogId;
		this.packageId = packageId;
		this.manufacturerId = manufacturerId;
		this.seriesId = seriesId;
		this.articleId = articleId;
		this.propVarCode = propVarCode;
		this.metaTypeId = metaTypeId;
	}
}
