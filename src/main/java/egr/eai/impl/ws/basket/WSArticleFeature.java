/*
 * One article feature for the web service: the symbolic and display forms of its name and value,
 * plus a visibility flag. It is filled either from a domain ArticleFeature or, through the
 * no-argument constructor and the public getter/setter pairs, by XML binding. Every string setter
 * passes its argument through gEnsureNonNull before storing it.
 */
package egr.eai.impl.ws.basket;

import egr.eai.ofml.oi.ArticleFeature;
import egr.eai.ofml.oi.ArticleFeatureFlag;
import egr.generic.Strings;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ArticleFeature")
public final class WSArticleFeature
{
    private String m_symbolicName;
    private String m_displayName;
    private String m_symbolicValue;
    private String m_displayValue;
    private boolean m_visible;

//----------------------------------------------------------------------------

    WSArticleFeature()
    {
        m_symbolicName = "";
        m_displayName = "";
        m_symbolicValue = "";
        m_displayValue = "";
        m_visible = false;
    }

    WSArticleFeature(ArticleFeature feat)
    {
        m_symbolicName = feat.getNameKey();
        m_displayName = feat.getNameText();
        m_symbolicValue = feat.getValueKey();
        m_displayValue = feat.getValueText();
        // Only the Visible flag is carried over; any other feature flags are dropped.
        m_visible = feat.getFlags().isSet(ArticleFeatureFlag.Visible);
    }

//----------------------------------------------------------------------------

    public String getSymbolicName()
    {
        return m_symbolicName;
    }

    public void setSymbolicName(String s)
    {
        m_symbolicName = Strings.gEnsureNonNull(s);
    }

    public String getDisplayName()
    {
        return m_displayName;
    }

    public void setDisplayName(String s)
    {
        m_displayName = Strings.gEnsureNonNull(s);
    }

    public String getSymbolicValue()
    {
        return m_symbolicValue;
    }

    public void setSymbolicValue(String s)
    {
        m_symbolicValue = Strings.gEnsureNonNull(s);
    }

    public String getDisplayValue()
    {
        return m_displayValue;
    }

    public void setDisplayValue(String s)
    {
        m_displayValue = Strings.gEnsureNonNull(s);
    }

    public boolean isVisible()
    {
        return m_visible;
    }

    public void setVisible(boolean b)
    {
        m_visible = b;
    }
}
