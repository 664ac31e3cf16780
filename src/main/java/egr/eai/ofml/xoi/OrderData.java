package egr.eai.ofml.xoi;

import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureLine;
import egr.eai.ofml.oi.ArticlePrice;
import egr.eai.types.UnitOfMeasure;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.epr.ieee754.Decimal64;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;

import java.util.List;

/**
 * Order data as returned by
 * {@link XPlanning#getSingleOrderData(String, String)}.
 */
public final class OrderData
{

    /**
     * Gets order item type.
     *
     * @return Order item type.
     */
    public OrderItemType getType()
    {
        return m_type;
    }

    /**
     * Sets order item type.
     *
     * @param type Order item type.
     */
    public void setType(OrderItemType type)
    {
        // Null is accepted here, so getType() can return null, which it also does before the first
        // call.
        m_type = type;
    }

    /**
     * Gets IDs.
     *
     * @return IDs as unmodifiable list.
     */
    public List<String> getIDs()
    {
        // The getters for list fields return the stored ImmutableList wrapped, so callers cannot
        // modify this object's state through them.
        return Immutable.wrap(m_ids);
    }

    /**
     * Sets IDs.
     *
     * @param ids IDs.
     *
     * @throws NullArgumentException if {@code ids} is {@code null}.
     * @throws IllegalArgumentException if the {@code ids} list
     * {@link List#contains(Object) contains} {@code null} items.
     */
    public void setIDs(List<String> ids)
    {
        // The list setters store the result of checkList, not the argument. A rejected list throws
        // before assignment and leaves the previous value in place.
        m_ids = checkList(ids, "ids");
    }

    /**
     * Gets label.
     *
     * @return Label.
     */
    public String getLabel()
    {
        return m_label;
    }

    /**
     * Sets label.
     *
     * @param label Label.
     *
     * @throws NullArgumentException if {@code label} is {@code null}.
     */
    public void setLabel(String label)
    {
        // Only null is rejected; the empty string is allowed and is also the initial value.
        if( label == null )
        {
            throw new NullArgumentException("label");
        }

        m_label = label;
    }

    /**
     * Gets hierarchical position.
     *
     * @return Hierarchical position as unmodifiable list.
     */
    public List<Integer> getHierarchicalPosition()
    {
        return Immutable.wrap(m_hierPos);
    }

    /**
     * Sets hierarchical position.
     *
     * @param hierPos Hierarchical position.
     *
     * @throws NullArgumentException if {@code hierPos} is {@code null}.
     * @throws IllegalArgumentException if the {@code hierPos} list
     * {@link List#contains(Object) contains} {@code null} items.
     */
    public void setHierarchicalPosition(List<Integer> hierPos)
    {
        m_hierPos = checkList(hierPos, "hierPos");
    }

    /**
     * Gets position string.
     *
     * @return Position string.
     */
    public String getPositionString()
    {
        return m_posStr;
    }

    /**
     * Sets position string.
     *
     * @param posStr Position string.
     *
     * @throws NullArgumentException if {@code posStr} is {@code null}.
     */
    public void setPositionString(String posStr)
    {
        if( posStr == null )
        {
            throw new NullArgumentException("posStr");
        }

        m_posStr = posStr;
    }

    /**
     * Gets base article specification.
     *
     * @return Base article specification.
     */
    public String getBaseArticleSpecification()
    {
        return m_baseArtSpec;
    }

    /**
     * Sets base article specification.
     *
     * @param baseArtSpec Base article specification.
     *
     * @throws NullArgumentException if {@code baseArtSpec} is {@code null}.
     */
    public void setBaseArticleSpecification(String baseArtSpec)
    {
        if( baseArtSpec == null )
        {
            throw new NullArgumentException("baseArtSpec");
        }

        m_baseArtSpec = baseArtSpec;
    }

    /**
     * Gets final article specification.
     *
     * @return Final article specification.
     */
    public String getFinalArticleSpecification()
    {
        return m_finalArtSpec;
    }

    /**
     * Sets final article specification.
     *
     * @param finalArtSpec Final article specification.
     *
     * @throws NullArgumentException if {@code finalArtSpec} is {@code null}.
     */
    public void setFinalArticleSpecification(String finalArtSpec)
    {
        if( finalArtSpec == null )
        {
            throw new NullArgumentException("finalArtSpec");
        }

        m_finalArtSpec = finalArtSpec;
    }

    /**
     * Gets variant code.
     *
     * @return Variant code.
     */
    public String getVariantCode()
    {
        return m_varCode;
    }

    /**
     * Sets variant code.
     *
     * @param varCode Variant code.
     *
     * @throws NullArgumentException if {@code varCode} is {@code null}.
     */
    public void setVariantCode(String varCode)
    {
        if( varCode == null )
        {
            throw new NullArgumentException("varCode");
        }

        m_varCode = varCode;
    }

    /**
     * Gets whether to use final article specification.
     *
     * @return {@code true} if final article specification should be used;
     * {@code false} otherwise.
     */
    public boolean getUseFinalArticleSpecification()
    {
        return m_useFinalArtSpec;
    }

    /**
     * Sets whether to use final article specification.
     *
     * @param useFinalArtSpec {@code true} if final article specification
     * should be used; {@code false} otherwise.
     */
    public void setUseFinalArticleSpecification(boolean useFinalArtSpec)
    {
        // Starts as false, because no initializer is given.
        m_useFinalArtSpec = useFinalArtSpec;
    }

    /**
     * Gets program ID.
     *
     * @return Program ID.
     */
    public PackageId getProgID()
    {
        return m_progId;
    }

    /**
     * Sets program ID.
     *
     * @param progId Program ID.
     */
    public void setProgID(PackageId progId)
    {
        // Null is accepted and is also the initial value.
        m_progId = progId;
    }

    /**
     * Gets short description.
     *
     * @return Short description as unmodifiable list.
     */
    public List<String> getShortDescription()
    {
        return Immutable.wrap(m_shortDescr);
    }

    /**
     * Sets short description.
     *
     * @param shortDescr Short description.
     *
     * @throws NullArgumentException if {@code shortDescr} is {@code null}.
     * @throws IllegalArgumentException if the {@code shortDescr} list
     * {@link List#contains(Object) contains} {@code null} items.
     */
    public void setShortDescription(List<String> shortDescr)
    {
        m_shortDescr = checkList(shortDescr, "shortDescr");
    }

    /**
     * Gets long description.
     *
     * @return Long description as unmodifiable list.
     */
    public List<String> getLongDescription()
    {
        return Immutable.wrap(m_longDescr);
    }

    /**
     * Sets long description.
     *
     * @param longDescr Long description.
     *
     * @throws NullArgumentException if {@code longDescr} is {@code null}.
     * @throws IllegalArgumentException if the {@code longDescr} list
     * {@link List#contains(Object) contains} {@code null} items.
     */
    public void setLongDescription(List<String> longDescr)
    {
        m_longDescr = checkList(longDescr, "longDescr");
    }

    /**
     * Gets description mode.
     *
     * @return Description mode.
     */
    public ArticleDescriptionMode getDescriptionMode()
    {
        return m_descrMode;
    }

    /**
     * Sets description mode.
     *
     * @param descrMode Description mode.
     *
     * @throws NullArgumentException if {@code descrMode} is {@code null}.
     */
    public void setDescriptionMode(ArticleDescriptionMode descrMode)
    {
        if( descrMode == null )
        {
            throw new NullArgumentException("descrMode");
        }

        m_descrMode = descrMode;
    }

    /**
     * Gets feature description.
     *
     * @return Feature description as unmodifiable list.
     */
    public List<ArticleFeatureLine> getFeatureDescription()
    {
        return Immutable.wrap(m_featureDescr);
    }

    /**
     * Sets feature description.
     *
     * @param featureDescr Feature description.
     *
     * @throws NullArgumentException if {@code featureDescr} is {@code null}.
     * @throws IllegalArgumentException if the {@code featureDescr} list
     * {@link List#contains(Object) contains} {@code null} items.
     */
    public void setFeatureDescription(List<ArticleFeatureLine> featureDescr)
    {
        m_featureDescr = checkList(featureDescr, "featureDescr");
    }

    /**
     * Gets article features.
     *
     * @return Article features as unmodifiable list.
     */
    public List<ArticleFeature> getArticleFeatures()
    {
        return Immutable.wrap(m_artFeatures);
    }

    /**
     * Sets article features.
     *
     * @param artFeatures Article features.
     *
     * @throws NullArgumentException if {@code artFeatures} is {@code null}.
     * @throws IllegalArgumentException if the {@code artFeatures} list
     * {@link List#contains(Object) contains} {@code null} items.
     */
    public void setArticleFeatures(List<ArticleFeature> artFeatures)
    {
        m_artFeatures = checkList(artFeatures, "artFeatures");
    }

    /**
     * Gets article price.
     *
     * @return Article price.
     */
    public ArticlePrice getArticlePrice()
    {
        return m_artPrice;
    }

    /**
     * Sets article price.
     *
     * @param artPrice Article price.
     */
    public void setArticlePrice(ArticlePrice artPrice)
    {
        // Null is accepted, so getArticlePrice() may return null.
        m_artPrice = artPrice;
    }

    /**
     * Gets quantity.
     *
     * @return Quantity.
     */
    public Decimal64 getQuantity()
    {
        return m_quantity;
    }

    /**
     * Sets quantity.
     *
     * @param quantity Quantity.
     *
     * @throws NullArgumentException if {@code quantity} is {@code null}.
     */
    public void setQuantity(Decimal64 quantity)
    {
        // Starts as Decimal64.ZERO. Null is rejected, so getQuantity() never returns null.
        if( quantity == null )
        {
            throw new NullArgumentException("quantity");
        }

        m_quantity = quantity;
    }

    /**
     * Gets package ID.
     *
     * @return Package ID.
     */
    public PackageId getPackageId()
    {
        return m_pkgId;
    }

    /**
     * Sets package ID.
     *
     * @param pkgId Package ID.
     */
    public void setPackageId(PackageId pkgId)
    {
        // Null is accepted. This field is separate from m_progId, although both are PackageId
        // values.
        m_pkgId = pkgId;
    }

    /**
     * Gets manufacturer ID.
     *
     * @return Manufacturer ID, possibly the empty string.
     */
    public String getManufacturerId()
    {
        return m_manuId;
    }

    /**
     * Sets manufacturer ID.
     *
     * @param manuId Manufacturer ID, possibly the empty string.
     *
     * @throws NullArgumentException if {@code manuId} is {@code null}.
     * @throws IllegalArgumentException if {@code manuId} is not a valid
     * manufacturer ID.
     */
    public void setManufacturerId(String manuId) throws IllegalArgumentException
    {
        if( manuId == null )
        {
            throw new NullArgumentException("manuId");
        }

        // An empty string means no manufacturer ID and skips IDCheck. The null check above ensures
        // isEmpty() is never called on null.
        if( !manuId.isEmpty() && !IDCheck.isValidManufacturerId(manuId) )
        {
            throw new IllegalArgumentException("manuId: "
                    + "not a valid manufacturer ID: " + manuId);
        }

        m_manuId = manuId;
    }

    /**
     * Gets series ID.
     *
     * @return Series ID, possibly the empty string.
     */
    public String getSeriesId()
    {
        return m_seriesId;
    }

    /**
     * Sets series ID.
     *
     * @param seriesId Series ID, possibly the empty string.
     *
     * @throws NullArgumentException if {@code seriesId} is {@code null}.
     * @throws IllegalArgumentException if {@code seriesId} is not a valid
     * series ID.
     */
    public void setSeriesId(String seriesId) throws IllegalArgumentException
    {
        if( seriesId == null )
        {
            throw new NullArgumentException("seriesId");
        }

        // As for the manufacturer ID: empty is allowed and unvalidated, and any non-empty value
        // must pass IDCheck.
        if( !seriesId.isEmpty() && !IDCheck.isValidSeriesId(seriesId) )
        {
            throw new IllegalArgumentException("seriesId: not a valid"
                    + " series ID: " + seriesId);
        }

        m_seriesId = seriesId;
    }

    /**
     * Gets source of data.
     *
     * @return Data source.
     */
    public String getSourceOfData()
    {
        return m_dataSrc;
    }

    /**
     * Sets source of data.
     *
     * @param dataSrc Data source.
     *
     * @throws NullArgumentException if {@code dataSrc} is {@code null}.
     */
    public void setSourceOfData(String dataSrc)
    {
        if( dataSrc == null )
        {
            throw new NullArgumentException("dataSrc");
        }

        m_dataSrc = dataSrc;
    }

    /**
     * Gets account group.
     *
     * @return Account group.
     */
    public String getAccountGroup()
    {
        return m_accntGrp;
    }

    /**
     * Sets account group.
     *
     * @param accntGrp Account group.
     *
     * @throws NullArgumentException if {@code accntGrp} is {@code null}.
     */
    public void setAccountGroup(String accntGrp)
    {
        if( accntGrp == null )
        {
            throw new NullArgumentException("accntGrp");
        }

        m_accntGrp = accntGrp;
    }

    /**
     * Gets control code.
     *
     * @return Control code.
     */
    public String getControlCode()
    {
        return m_ctrlCode;
    }

    /**
     * Sets control code.
     *
     * @param ctrlCode Control code.
     *
     * @throws NullArgumentException if {@code ctrlCode} is {@code null}.
     */
    public void setControlCode(String ctrlCode)
    {
        if( ctrlCode == null )
        {
            throw new NullArgumentException("ctrlCode");
        }

        m_ctrlCode = ctrlCode;
    }

    /**
     * Gets product hierarchy.
     *
     * @return Product hierarchy.
     */
    public String getProductHierarchy()
    {
        return m_prodHier;
    }

    /**
     * Sets product hierarchy.
     *
     * @param prodHier Product hierarchy.
     *
     * @throws NullArgumentException if {@code prodHier} is {@code null}.
     */
    public void setProductHierarchy(String prodHier)
    {
        if( prodHier == null )
        {
            throw new NullArgumentException("prodHier");
        }

        m_prodHier = prodHier;
    }

    /**
     * Gets order unit, by default {@link UnitOfMeasure#C62}.
     *
     * @return Order unit.
     */
    public UnitOfMeasure getOrderUnit()
    {
        return m_orderUnit;
    }

    /**
     * Sets order unit.
     *
     * @param orderUnit Order unit.
     *
     * @throws NullArgumentException if {@code orderUnit} is {@code null}.
     */
    public void setOrderUnit(UnitOfMeasure orderUnit)
    {
        // Starts as C62. Null is rejected, so getOrderUnit() never returns null.
        if( orderUnit == null )
        {
            throw new NullArgumentException("orderUnit");
        }

        m_orderUnit = orderUnit;
    }

    /**
     * Gets order unit description.
     *
     * @return Order unit description.
     */
    public String getOrderUnitDescription()
    {
        return m_orderUnitDescr;
    }

    /**
     * Sets order unit description.
     *
     * @param orderUnitDescr Order unit description.
     *
     * @throws NullArgumentException if {@code orderUnitDescr} is {@code null}.
     */
    public void setOrderUnitDescription(String orderUnitDescr)
    {
        if( orderUnitDescr == null )
        {
            throw new NullArgumentException("orderUnitDescr");
        }

        m_orderUnitDescr = orderUnitDescr;
    }

    // ------------------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------------------

    /*
     * List-related NullArgumentException/IllegalArgumentException checks.
     */
    private static <T> ImmutableList<T> checkList(
            List<T> list, String argName) throws IllegalArgumentException
    {
        // The exception carries the caller's parameter name, so the message names the setter's
        // argument rather than "list".
        if( list == null )
        {
            throw new NullArgumentException(argName);
        }

        // A single null element rejects the whole list. An empty list passes, because anyMatch on
        // an empty stream is false.
        if( list.stream().anyMatch((o) -> o == null) )
        {
            throw new IllegalArgumentException(
                    argName + ": must not contain null");
        }

        // Runs only after both checks pass, so callers receive either a checked immutable list or
        // an exception.
        return Immutable.copy(list);
    }

    /**
     * Defaults: strings and lists start empty, quantity is zero, order unit is C62 and the
     * description mode is DEFAULT. Type, program ID, article price and package ID start as null,
     * and their setters accept null.
     */
    private OrderItemType m_type;
    private ImmutableList<String> m_ids = Immutable.emptyList();
    private String m_label = "";
    private ImmutableList<Integer> m_hierPos = Immutable.emptyList();
    private String m_posStr = "";
    private String m_baseArtSpec = "";
    private String m_finalArtSpec = "";
    private String m_varCode = "";
    private boolean m_useFinalArtSpec;
    private PackageId m_progId;
    private ImmutableList<String> m_shortDescr = Immutable.emptyList();
    private ImmutableList<String> m_longDescr = Immutable.emptyList();
    private ArticleDescriptionMode m_descrMode = ArticleDescriptionMode.DEFAULT;
    private ImmutableList<ArticleFeatureLine> m_featureDescr = Immutable.emptyList();
    private ImmutableList<ArticleFeature> m_artFeatures = Immutable.emptyList();
    private ArticlePrice m_artPrice;
    private Decimal64 m_quantity = Decimal64.ZERO;
    private PackageId m_pkgId;
    private String m_manuId = "";
    private String m_seriesId = "";
    private String m_dataSrc = "";
    private String m_accntGrp = "";
    private String m_ctrlCode = "";
    private String m_prodHier = "";
    private UnitOfMeasure m_orderUnit = UnitOfMeasure.C62;
    private String m_orderUnitDescr = "";

}
