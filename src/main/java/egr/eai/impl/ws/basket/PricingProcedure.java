/*
 * Web-service view of a pricing procedure, marshalling its name, localized display name, half-way
 * rounding mode and lines. The constructor wraps each procedure line once into a
 * PricingProcedureLine that shares the same language list. The other getters read from the wrapped
 * procedure at the moment they are marshalled.
 */
package egr.eai.impl.ws.basket;

import egr.eai.basket.pricing.IPricingProcedure;
import egr.eai.basket.pricing.IPricingProcedureLine;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.LanguageList;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only element properties appear in propOrder; name and halfWayRoundingMode are written as
 * attributes.
 */
@XmlType(name = "PricingProcedure", propOrder = {
        "displayName",
        "lines"
})
public final class PricingProcedure
{
    private final IPricingProcedure m_proc;
    private final LanguageList m_lang;
    private final ImmutableList<PricingProcedureLine> m_lines;

    PricingProcedure(IPricingProcedure proc, LanguageList lang)
    {
        m_proc = proc;
        m_lang = lang;
        Collection<? extends IPricingProcedureLine> lines = proc.getLines();
        // The array is sized from lines.size(), and the assert below checks that iterating the
        // collection produced exactly that many lines.
        PricingProcedureLine[] wsLines = new PricingProcedureLine[lines.size()];
        int i = 0;
        for (IPricingProcedureLine line: lines)
            wsLines[i++] = new PricingProcedureLine(line, lang);
        assert i == wsLines.length;
        m_lines = Immutable.wrap(wsLines);
    }

    @XmlAttribute(required = true)
    public String getName()
    {
        return m_proc.getName();
    }

    @XmlElement(required = true)
    public String getDisplayName()
    {
        return m_proc.getDisplayName(m_lang);
    }

    @XmlAttribute(required = true)
    public HalfWayRoundingMode getHalfWayRoundingMode()
    {
        return HalfWayRoundingMode.convert(m_proc.getHalfWayRoundingMode());
    }

    @XmlElement(nillable = false)
    public List<PricingProcedureLine> getLines()
    {
        return m_lines;
    }
}
