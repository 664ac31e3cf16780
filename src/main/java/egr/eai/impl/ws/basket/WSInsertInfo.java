/*
 * Holds the identifiers of an inserted article (catalog, packages, manufacturer, series, article
 * numbers and variant codes) as XML-bound properties with getters and setters. Fields start as
 * empty strings, and each setter routes its input through gEnsureNonNull before storing it.
 * toString builds a compact, space-separated key=value summary that skips empty fields.
 */
package egr.eai.impl.ws.basket;

import static egr.generic.Strings.gEnsureNonNull;
import static egr.generic.Strings.gFormatCSVField;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "InsertInfo")
public final class WSInsertInfo
{
    private String m_catId = "";
    private String m_catPkgId = "";
    private String m_artPkgId = "";
    private String m_manuId = "";
    private String m_seriesId = "";
    private String m_baseArtNr = "";
    private String m_finalArtNr = "";
    private String m_varCode = "";
    private String m_ofmlVarCode = "";

    /**
     * Keys are short abbreviations in a fixed order. For example, with only a catalog id C1 and a
     * final article number set, the output is c=C1 followed by a space and fan= with that number.
     * Each value is passed through gFormatCSVField with a space as the separator.
     */
    @Override public String toString()
    {
        StringBuilder builder = new StringBuilder();
        append(builder, "c", m_catId);
        append(builder, "cp", m_catPkgId);
        append(builder, "ap", m_artPkgId);
        append(builder, "m", m_manuId);
        append(builder, "s", m_seriesId);
        append(builder, "ban", m_baseArtNr);
        append(builder, "fan", m_finalArtNr);
        append(builder, "vc", m_varCode);
        append(builder, "ovc", m_ofmlVarCode);
        return builder.toString();
    }

    public String getCatalogId()
    {
        return m_catId;
    }

    public void setCatalogId(String value)
    {
        m_catId = gEnsureNonNull(value);
    }

    public String getCatalogPackageId()
    {
        return m_catPkgId;
    }

    public void setCatalogPackageId(String value)
    {
        m_catPkgId = gEnsureNonNull(value);
    }

    public String getArticlePackageId()
    {
        return m_artPkgId;
    }

    public void setArticlePackageId(String value)
    {
        m_artPkgId = gEnsureNonNull(value);
    }

    public String getManufacturerId()
    {
        return m_manuId;
    }

    public void setManufacturerId(String value)
    {
        m_manuId = gEnsureNonNull(value);
    }

    public String getSeriesId()
    {
        return m_seriesId;
    }

    public void setSeriesId(String value)
    {
        m_seriesId = gEnsureNonNull(value);
    }

    /**
     * Only the base article number is marked as a required element in the XML binding.
     */
    @XmlElement(required = true)
    public String getBaseArticleNumber()
    {
        return m_baseArtNr;
    }

    public void setBaseArticleNumber(String value)
    {
        m_baseArtNr = gEnsureNonNull(value);
    }

    public String getFinalArticleNumber()
    {
        return m_finalArtNr;
    }

    public void setFinalArticleNumber(String value)
    {
        m_finalArtNr = gEnsureNonNull(value);
    }

    public String getVariantCode()
    {
        return m_varCode;
    }

    public void setVariantCode(String value)
    {
        m_varCode = gEnsureNonNull(value);
    }

    /**
     * Sets the element name explicitly, so it differs from the name JAXB would derive from the
     * getter.
     */
    @XmlElement(name = "ofmlVariantCode")
    public String getOFMLVariantCode()
    {
        return m_ofmlVarCode;
    }

    public void setOFMLVariantCode(String value)
    {
        m_ofmlVarCode = gEnsureNonNull(value);
    }

    /**
     * Returns whether anything was appended; toString ignores the result. Null or empty values are
     * skipped, and a separating space is added only when the builder already holds text, so the
     * output never starts with a space.
     */
    private static boolean append(StringBuilder builder, String key, Object value)
    {
        if (value == null)
            return false;

        String sValue = value.toString();

        if (sValue.isEmpty())
            return false;

        if (builder.length() != 0)
            builder.append(' ');

        builder.append(key);
        builder.append('=');
        builder.append(gFormatCSVField(sValue, ' ', true));
        return true;
    }
}
