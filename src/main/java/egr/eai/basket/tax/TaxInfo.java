package egr.eai.basket.tax;

import egr.eai.ofml.oi.ArticleTaxInfo;
import egr.generic.NullArgumentException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TaxInfo")
public final class TaxInfo {

    private String m_taxType;
    private String m_taxCategory;


    /**
     * Creates a new instance based on the given tax type and the given tax category.
     * @param taxType A non-null identifier of a tax type.
     * @param taxCategory A non-null tax category.
     *
     * @throws NullArgumentException if taxType or taxCategory is null.
     */
    public TaxInfo(String taxType, String taxCategory) {
        super();
        if (taxType == null) {
            throw new NullArgumentException("taxType");
        }
        if (taxCategory == null) {
            throw new NullArgumentException("taxCategory");
        }
        m_taxType = taxType;
        m_taxCategory = taxCategory;
    }


    /**
     * Creates a new instance based on the given API tax info entity.
     * @param artTaxInfo A non-null API tax info entity. The taxType and taxCategory
     * fields must be non-null.
     */
    public TaxInfo(ArticleTaxInfo artTaxInfo) {
        // Nulls are checked here only by assertions, so with assertions disabled a null type or
        // category is stored as is; a null artTaxInfo throws NullPointerException.
        super();
        String taxType = artTaxInfo.getTaxType();
        String taxCategory = artTaxInfo.getTaxCategory();
        assert taxType != null;
        assert taxCategory != null;
        m_taxType = taxType;
        m_taxCategory = taxCategory;
    }


    /**
     * Both attributes are required in XML, matching the non-null contract of the first
     * constructor.
     */
    @XmlAttribute(required = true)
    public String getTaxType() {
        return m_taxType;
    }

    @XmlAttribute(required = true)
    public String getTaxCategory() {
        return m_taxCategory;
    }
}
