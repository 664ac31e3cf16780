/*
 * Holds a catalog ID, distribution region, price profile region ID and version as a fixed value,
 * with equality and hashing over all four fields.
 */
package egr.eai.ofml;

import egr.eai.util.CatalogId;
import egr.generic.Strings;

/**
 * Price profile information: catalog, distribution region, price profile region ID
 * and price profile version.
 */
public final class PriceProfileInformation
{
    private final CatalogId m_catId;
    private final String m_distRegion, m_pprRegionId;
    private final int m_pprVersion;

    public PriceProfileInformation(CatalogId catId, String distRegion, String pprRegionId, int pprVersion)
    {
        assert catId != null;
        assert !Strings.gIsNullOrEmpty(distRegion);
        // Rule for the version: it must be 0 when the region ID is empty or the catalog ID is a
        // compatibility ID, and positive otherwise. For example, region ID "R1" with a
        // non-compatibility catalog needs a version of 1 or more. pprRegionId must not be null
        // here because isEmpty is called on it. These checks only run when assertions are enabled.
        assert (pprRegionId.isEmpty() || catId.isCompatibilityId()) ? pprVersion == 0 : pprVersion > 0;

        m_catId = catId;
        m_distRegion = distRegion;
        m_pprRegionId = pprRegionId;
        m_pprVersion = pprVersion;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PriceProfileInformation)) return false;
        PriceProfileInformation ppi = (PriceProfileInformation)obj;
        return m_catId.equals(ppi.m_catId) && m_distRegion.equals(ppi.m_distRegion) &&
               m_pprRegionId.equals(ppi.m_pprRegionId) && m_pprVersion == ppi.m_pprVersion;
    }

    @Override
    public int hashCode()
    {
        // Combines the four fields in the order equals compares them, starting from 7 and
        // multiplying by 47 at each step.
        int hash = 7;
        hash = 47 * hash + this.m_catId.hashCode();
        hash = 47 * hash + this.m_distRegion.hashCode();
        hash = 47 * hash + this.m_pprRegionId.hashCode();
        hash = 47 * hash + this.m_pprVersion;
        return hash;
    }

    public CatalogId getCatalogId()             { return m_catId;         }
    public String    getDistributionRegion()    { return m_distRegion;    }
    public String    getPriceProfileRegionId()  { return m_pprRegionId;   }
    public int       getPriceProfileVersion()   { return m_pprVersion;    }
}
