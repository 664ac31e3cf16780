/*
 * Holds extra article data that is set once in the constructor: package, manufacturer and series
 * IDs, order-related codes, order unit and a set of article flags. The constructor checks every
 * argument for null before it validates any ID. Manufacturer and series IDs are checked only when
 * they are not empty, so an empty string is accepted and stored as given. The boolean accessors
 * each test a single ExtraArticleFlag in the flag set passed to the constructor.
 */
package egr.eai.ofml.xoi;

import egr.eai.types.UnitOfMeasure;
import egr.eai.util.IDCheck;
import egr.eai.util.PackageId;
import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Util;

/**
 * Extra article information: package, manufacturer and series IDs, order
 * related codes, order unit and article flags.
 */
public final class ExtraArticleInfo
{

    private final PackageId m_packageId;
    private final String m_manuId;
    private final String m_seriesId;
    private final String m_sourceOfData;
    private final String m_accountGroup;
    private final String m_controlCode;
    private final String m_productHierarchy;
    private final UnitOfMeasure m_orderUnit;
    /**
     * Queried by the is* accessors on every call; the constructor stores the reference it
     * receives.
     */
    private final Flags<ExtraArticleFlag> m_flags;

    public ExtraArticleInfo(
            PackageId packageId,
            String manuId,
            String seriesId,
            String sourceOfData,
            String accountGroup,
            String controlCode,
            String productHierarchy,
            UnitOfMeasure orderUnit,
            Flags<ExtraArticleFlag> flags)
            throws NullArgumentException, IllegalArgumentException
    {
        // All null checks come before the ID checks, so a null manuId yields NullArgumentException
        // rather than reaching IDCheck.
        if( packageId == null )
        {
            throw new NullArgumentException("packageId");
        }

        if( manuId == null )
        {
            throw new NullArgumentException("manuId");
        }

        if( seriesId == null )
        {
            throw new NullArgumentException("seriesId");
        }

        if( sourceOfData == null )
        {
            throw new NullArgumentException("sourceOfData");
        }

        if( accountGroup == null )
        {
            throw new NullArgumentException("accountGroup");
        }

        if( controlCode == null )
        {
            throw new NullArgumentException("controlCode");
        }

        if( productHierarchy == null )
        {
            throw new NullArgumentException("productHierarchy");
        }

        if( orderUnit == null )
        {
            throw new NullArgumentException("orderUnit");
        }

        if( flags == null )
        {
            throw new NullArgumentException("flags");
        }

        // An empty manuId skips validation, so "" is stored. A non-empty ID is stored only if
        // IDCheck.isValidManufacturerId accepts it; otherwise the message is built with the ID,
        // e.g. "invalid manufacturer ID 'x'".
        if( !manuId.isEmpty() && !IDCheck.isValidManufacturerId(manuId) )
        {
            throw Util.gNewIllegalArgumentException(
                    "invalid manufacturer ID '%s'", manuId);
        }

        // The same rule as for the manufacturer ID: "" passes, and any other value must satisfy
        // IDCheck.isValidSeriesId.
        if( !seriesId.isEmpty() && !IDCheck.isValidSeriesId(seriesId) )
        {
            throw Util.gNewIllegalArgumentException(
                    "invalid series ID '%s'", seriesId);
        }

        // Fields are assigned only after every check has passed, so a constructor that throws
        // never produces an instance.
        m_packageId = packageId;
        m_manuId = manuId;
        m_seriesId = seriesId;
        m_sourceOfData = sourceOfData;
        m_accountGroup = accountGroup;
        m_controlCode = controlCode;
        m_productHierarchy = productHierarchy;
        m_orderUnit = orderUnit;
        m_flags = flags;
    }

    public PackageId getPackageId()
    {
        return m_packageId;
    }

    public String getManufacturerId()
    {
        return m_manuId;
    }

    public String getSeriesId()
    {
        return m_seriesId;
    }

    public String getSourceOfData()
    {
        return m_sourceOfData;
    }

    public String getAccountGroup()
    {
        return m_accountGroup;
    }

    public String getControlCode()
    {
        return m_controlCode;
    }

    public String getProductHierarchy()
    {
        return m_productHierarchy;
    }

    public UnitOfMeasure getOrderUnit()
    {
        return m_orderUnit;
    }

    /**
     * Returns true only if SalesOnlyArticle is set in the flag set; the four accessors below work
     * the same way for their own flag.
     */
    public boolean isSalesOnlyArticle()
    {
        return m_flags.test(ExtraArticleFlag.SalesOnlyArticle);
    }

    public boolean isDiscountable()
    {
        return m_flags.test(ExtraArticleFlag.Discountable);
    }

    public boolean isPseudoArticle()
    {
        return m_flags.test(ExtraArticleFlag.PseudoArticle);
    }

    public boolean isNonOfferArticle()
    {
        return m_flags.test(ExtraArticleFlag.NonOfferArticle);
    }

    public boolean isNonOrderArticle()
    {
        return m_flags.test(ExtraArticleFlag.NonOrderArticle);
    }

}
