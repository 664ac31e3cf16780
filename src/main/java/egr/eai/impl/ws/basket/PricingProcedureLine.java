/*
 * Adapts one pricing procedure line for XML output by forwarding each getter to the wrapped line
 * and resolving display text with the given language list. Some getters translate absent data: a
 * missing condition type becomes an empty string. The reference bounds are built from either a
 * single reference level or a level range.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.IConditionType;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.eai.basket.pricing.LevelRange;
import egr.eai.basket.pricing.LineInsertMode;
import egr.eai.basket.pricing.LineType;
import egr.eai.basket.pricing.PrintControl;
import egr.generic.LanguageList;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PricingProcedureLine")
public final class PricingProcedureLine
{
    private final IPricingProcedureLine m_line;
    private final LanguageList m_lang;

    PricingProcedureLine(IPricingProcedureLine line, LanguageList lang)
    {
        assert line != null;
        assert lang != null;
        m_line = line;
        m_lang = lang;
    }

    /**
     * Exposes the level's number rather than the level object.
     */
    @XmlAttribute
    public int getLevel()
    {
        return m_line.getLevel().getLevelNumber();
    }
    
    @XmlAttribute
    public int getCounter()
    {
        return m_line.getCounter();
    }

    @XmlAttribute(required = true)
    public LineType getLineType()
    {
        return m_line.getLineType();
    }

    @XmlAttribute(required = true)
    public String getConditionType()
    {
        IConditionType type = m_line.getConditionType();
        return (type != null) ? type.getName() : "";
    }

    @XmlElement(required = true)
    public String getDescription()
    {
        return m_line.getDisplayName(m_lang);
    }

    /**
     * A reference level of -1 means there is no single level. In that case from comes from the
     * reference range, or is null (and the attribute is omitted) when there is no range. Example:
     * level 3 gives from=3, while level -1 with range 2..5 gives from=2.
     */
    @XmlAttribute
    public Integer getFrom()
    {
        Integer from;

        int n = m_line.getReferenceLevel();
        if (n == -1)
        {
            LevelRange range = m_line.getReferenceRange();
            if (range == null)
                from = null;
            else
                from = range.getFrom();
        }
        else
        {
            from = n;
        }

        return from;
    }

    /**
     * Reads only the range. With a single reference level and no range, to is null even when from
     * is set.
     */
    @XmlAttribute
    public Integer getTo()
    {
        LevelRange range = m_line.getReferenceRange();
        return (range != null) ? range.getTo() : null;
    }

    @XmlAttribute(required = true)
    public LineInsertMode getInsertMode()
    {
        return m_line.getInsertMode();
    }

    @XmlAttribute
    public int getMaxOccurs()
    {
        return m_line.getMaxOccurs();
    }

    @XmlAttribute(required = true)
    public PrintControl getPrintControl()
    {
        return m_line.getPrintControl();
    }
    
    @XmlElement
    public List<String> getTags()
    {
        return m_line.getTags();
    }
}
