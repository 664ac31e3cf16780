/*
 * Sorts article lookup results best first. In full mode, results whose catalog profile is valid
 * today come first, then higher match weight, then earlier catalog release date. With
 * checkMatchWeightOnly set, only match weight counts. Equal results return 0.
 */
package egr.eai.impl.product.catalog;

import egr.eai.dsr.ICatalogProfile;
import egr.eai.product.catalog.ArticleLookupResult;

import java.time.LocalDate;
import java.util.Comparator;

public final class ArticleLookupResultComparator
implements Comparator<ArticleLookupResult>
{
    private final boolean m_checkMatchWeightOnly;
    private final LocalDate m_now;

    public ArticleLookupResultComparator(boolean checkMatchWeightOnly)
    {
        super();

        m_checkMatchWeightOnly = checkMatchWeightOnly;
        // Today's date is read once, so a long-lived comparator keeps the day it was built. It
        // stays null in weight-only mode, where checkValidity is never called.
        m_now                  = (checkMatchWeightOnly ? null : LocalDate.now());
    }

    @Override
    public int compare(final ArticleLookupResult alr1, final ArticleLookupResult alr2)
    {
        if(!m_checkMatchWeightOnly)
        {
            final boolean isValid1       = checkValidity(alr1);
            final boolean isValid2       = checkValidity(alr2);
            if(isValid1 != isValid2)
            {
                // A valid first result against an invalid second gives -1, which puts the valid
                // one earlier.
                return  isValid1 ? -1 : +1;
            }
        }
        
        final int matchweight1 = alr1.getMatchWeight();
        final int matchweight2 = alr2.getMatchWeight();
        if(matchweight1 != matchweight2)
        {
            // Weights 5 and 3 give -1, so the heavier match sorts first.
            return matchweight1 > matchweight2 ? -1 : +1;
        }
        
        if(!m_checkMatchWeightOnly)
        {
            final ICatalogProfile cp1 = alr1.getCatalog().getCatalogProfile();
            final ICatalogProfile cp2 = alr2.getCatalog().getCatalogProfile();
            // Ascending compareTo puts the earlier release date first.
            final int releaseResult = cp1.getReleaseDate().compareTo(cp2.getReleaseDate());
            if(releaseResult != 0)
            {
                return releaseResult;
            }
        }
        
        return 0;
    }

    /**
     * Both bounds are inclusive: on the validFrom or validTo day itself the catalog still counts
     * as valid.
     */
    private boolean checkValidity(ArticleLookupResult alr)
    {
        final ICatalogProfile cp = alr.getCatalog().getCatalogProfile();
        
        // if catalog is not yet valid: not valid
        if(cp.getValidFrom().compareTo(m_now) > 0)
        {
            return false;
        }

        // if catalog date is in past: not valid
        if(cp.getValidTo().compareTo(m_now) < 0)
        {
            return false;
        }
        
        // otherwise valid
        return true;
    }
}
