package egr.eai.basket;

import egr.eai.ofml.OFMLRuntime;
import egr.eai.product.catalog.VariantCodes;
import egr.eai.util.CatalogId;
import egr.eai.util.PackageId;
import egr.generic.NullArgumentException;

import java.time.LocalDate;

/**
 * Insert info
 */
public final class InsertInfo implements Cloneable 
{
    // Class Constructors

    /**
     * Constructor
     */
    public InsertInfo()
    {
        // Required strings start empty and the spec pair starts as (Default, ""), a valid
        // combination. Catalog id, runtime, package ids and price date stay null until set.
        m_manuId = m_seriesId = m_artNr = m_artSpec = "";        
        m_artSpecType = ArtSpecType.Default;
        m_catVarCodes = VariantCodes.NONE;
    }
    
    // Public Methods

    @Override
    public InsertInfo clone()
    {
        // Shallow field copy: referenced objects such as the runtime, catalog id and variant codes
        // are shared with the original.
        try { return (InsertInfo)super.clone(); }
        catch (CloneNotSupportedException e) {throw new AssertionError(); }
    }

    /**
     * Get catalog id
     *
     * @return Catalog id or null
     */
    public CatalogId getCatalogId()
    {
        return m_catId;
    }

    /**
     * Set catalog id
     *
     * @param catId Catalog id
     */
    public void setCatalogId(CatalogId catId)
    {
        // null is accepted and means no catalog id.
        m_catId = catId;
    }

    /**
     * Get OFML runtime
     *
     * @return OFML runtime
     */
    public OFMLRuntime getOFMLRuntime()
    {
        return m_runtime;
    }

    /**
     * Set OFML runtime
     *
     * @param ofmlRuntime OFML runtime
     */
    public void setOFMLRuntime(OFMLRuntime ofmlRuntime)
    {
        // There is no null check, so the runtime may be cleared with null.
        m_runtime = ofmlRuntime;
    }

    /**
     * Get manufacturer id
     *
     * @return Manufacturer id
     */
    public String getManufacturerId()
    {
        return m_manuId;
    }

    /**
     * Set manufacturer id
     *
     * @param manuId Manufacturer id
     */
    public void setManufacturerId(String manuId)
    {
        if (manuId == null)
            throw new NullArgumentException("manuId");
        
        m_manuId = manuId;
    }

    /**
     * Get series id
     *
     * @return Series id
     */
    public String getSeriesId()
    {
        return m_seriesId;
    }

    /**
     * Set series id
     *
     * @param seriesId Series id
     */
    public void setSeriesId(String seriesId)
    {
        if (seriesId == null)
            throw new NullArgumentException("seriesId");
        
        m_seriesId = seriesId;
    }

    /**
     * Get the article number
     *
     * @return Article number
     */
    public String getArticleNumber()
    {
        return m_artNr;
    }

    /**
     * Set the article number
     *
     * <p/> Note: This method does not set the ArtSpecType and ArtSpec
     * properties; use setArticleSpec for those.
     *
     * @param artNr Article number
     */
    public void setArticleNumber(String artNr)
    {
        if (artNr == null)
            throw new NullArgumentException("artNr");
        
        m_artNr = artNr;
    }

    /**
     * Get article specification type
     *
     * @return ArtSpecType
     */
    public ArtSpecType getArticleSpecType()
    {
        return m_artSpecType;
    }

    /**
     * Get article specification
     *
     * <p/> See the setArticleSpec method for the valid combinations.
     *
     * @return Article specification
     */
    public String getArticleSpec()
    {
        return m_artSpec;
    }

    /**
     * Set article specification
     *
     * <p>Sets the combination of article specification type (ArtSpecType) and the article specification.</p>
     *
     * <p/> Valid combinations:
     * <pre>
     * (Default, "") - no specification
     * (VarCode, any) - variant codes
     * (OFMLVarCode, any) - OFML variant codes
     * (Final, non-empty) - final specification
     * </pre>
     *
     * @param type The Article specifcation type
     * @param artSpec The Article specification
     * @throws NullArgumentException if {@code type == null} or {@code artSpec == null}
     * @throws IllegalArgumentException if {@code type} is not one of Default,  VarCode, OFMLVarCode or Final
     * @throws IllegalArgumentException if {@code type} is Default and {@code artSpec} is not empty
     * @throws IllegalArgumentException if {@code type} is Final and {@code artSpec} is empty
     */
    public void setArticleSpec(ArtSpecType type, String artSpec)
    {
        if (type == null)
            throw new NullArgumentException("type");

        if (artSpec == null)
            throw new NullArgumentException("spec");

        // All checks run before either field is assigned, so a rejected call leaves type and spec
        // unchanged.
        switch (type)
        {
        case Default:
            if (!artSpec.isEmpty())
                throw new IllegalArgumentException("spec: must be empty with type == Default");
            break;
        case VarCode:
        case OFMLVarCode:
            break;
        case Final:
            if (artSpec.isEmpty())
                throw new IllegalArgumentException("spec: must not be empty with type == Final");
            break;
        // Any ArtSpecType constant besides the four above is rejected here.
        default:
            throw new IllegalArgumentException("type: not supported:" + type);
        }
        
        m_artSpecType = type;
        m_artSpec = artSpec;
    }

    /**
     * Get catalog variant codes.
     *
     * @return Variant codes. VariantCodes.NONE if no variant codes are specified.
     */
    public VariantCodes getCatalogVarCodes()
    {
        return m_catVarCodes;
    }

    /**
     * Set catalog variant codes
     *
     * @param catVarCodes Variant codes
     * @throws NullArgumentException if {@code catVarCodes == null}
     */
    public void setCatalogVarCodes(VariantCodes catVarCodes)
    {
        if (catVarCodes == null)
            throw new NullArgumentException("catVarCodes");

        m_catVarCodes = catVarCodes;
    }

    /**
     * Get catalog package id
     *
     * @return PackageId to search catalog articles with or null for any
     */
    public PackageId getCatalogPackageId()
    {
        return m_catPkgId;
    }

    /**
     * Set catalog package id
     *
     * @param catPkgId PackageId to search catalog articles with or null for any
     */
    public void setCatalogPackageId(PackageId catPkgId)
    {
        m_catPkgId = catPkgId;
    }    

    /**
     * Get article package id
     *
     * @return PackageId to search articles with or null for any.
     */
    public PackageId getArticlePackageId()
    {
        return m_artPkgId;
    }

    /**
     * Set article package id
     *
     * @param artPkgId PackageId to search articles with or null for any
     */
    public void setArticlePackageId(PackageId artPkgId)
    {
        m_artPkgId = artPkgId;
    }

    /**
     * Get price date
     *
     * @return Price date or null
     */
    public LocalDate getPriceDate()
    {
        return m_priceDate;
    }

    /**
     * Set price date
     *
     * @param priceDate Price date or null
     */
    public void setPriceDate(LocalDate priceDate)
    {
        // null clears the price date.
        m_priceDate = priceDate;
    }

    // Private Data

    private CatalogId m_catId;
    private OFMLRuntime m_runtime;
    private String m_manuId;
    private String m_seriesId;
    private String m_artNr;
    private ArtSpecType m_artSpecType;
    private String m_artSpec;
    private VariantCodes m_catVarCodes;
    private PackageId m_catPkgId;
    private PackageId m_artPkgId;
    private LocalDate m_priceDate;
}
