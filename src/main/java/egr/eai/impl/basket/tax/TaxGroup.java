/*
 * A tax group that also records the id of the scheme that defined it; TaxScheme.addTaxGroup
 * compares that id with its own.
 */
package egr.eai.impl.basket.tax;

final class TaxGroup
    extends TaxGroupBase
{
    private final String m_definingSchemeId;

    TaxGroup(String definingSchemeId, String id, String defaultTypeId,
             String defaultCategoryId)
    {
        super(id, defaultTypeId, defaultCategoryId);

        m_definingSchemeId = definingSchemeId;
    }

    String getDefiningSchemeId()
    {
        return m_definingSchemeId;
    }
}
