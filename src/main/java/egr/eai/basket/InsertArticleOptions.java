/*
 * Mutable options for an article insert: a flag set plus an attach point string and a
 * pre-configuration action id string, both starting empty. The flag setters store the value that
 * Flags returns, and clone copies the fields shallowly, so a clone starts with the same Flags and
 * string references as its source.
 */
package egr.eai.basket;

import egr.generic.Flags;
import egr.generic.NullArgumentException;
import egr.generic.Strings;

/**
 * InsertArticle options
 */
public final class InsertArticleOptions implements Cloneable
{
    // Class Constructors
    
    public InsertArticleOptions()
    {
        // Starts with no flags set.
        this(Flags.<InsertArticleFlag>empty());
    }

    public InsertArticleOptions(Flags<InsertArticleFlag> flags)
    {
        if (flags == null)
            throw new NullArgumentException("flags");
        
        m_flags = flags;
        m_attachPoint = "";
        m_preConfigActionId = "";
    }
    
    // Public Methods
    
    @Override
    public InsertArticleOptions clone()
    {
        // Object.clone cannot fail here because the class implements Cloneable, so the checked
        // exception is turned into an AssertionError.
        try { return (InsertArticleOptions)super.clone(); }
        catch (CloneNotSupportedException e) {throw new AssertionError(e); }
    }
    
    public Flags<InsertArticleFlag> getFlags()
    {
        return m_flags;
    }
    
    public void setFlags(Flags<InsertArticleFlag> flags)
    {
        if (flags == null)
            throw new NullArgumentException("flags");
        
        m_flags = flags;
    }
    
    public boolean isSet(InsertArticleFlag flag)
    {
        return m_flags.isSet(flag);
    }
    
    public boolean test(InsertArticleFlag flag)
    {
        return m_flags.test(flag);
    }
    
    public boolean test(InsertArticleFlag flag1, InsertArticleFlag flag2)
    {
        return m_flags.test(flag1, flag2);
    }
    
    public boolean test(InsertArticleFlag... flags)
    {
        return m_flags.test(flags);
    }        
    
    public void set(InsertArticleFlag flag)
    {
        // The result of Flags.set is stored back, so the update holds whatever set returns rather
        // than depending on an in-place change.
        m_flags = m_flags.set(flag);
    }
    
    public void set(InsertArticleFlag flag1, InsertArticleFlag flag2)
    {
        m_flags = m_flags.set(flag1, flag2);
    }
    
    public void set(InsertArticleFlag... flags)
    {
        m_flags = m_flags.set(flags);
    }        
    
    public void reset(InsertArticleFlag flag)
    {
        m_flags = m_flags.reset(flag);
    }
    
    public void reset(InsertArticleFlag flag1, InsertArticleFlag flag2)
    {
        m_flags = m_flags.reset(flag1, flag2);
    }
    
    public String getAttachPoint()
    {
        return m_attachPoint;
    }

    public void setAttachPoint(String attachPoint)
    {
        // Null is refused here, while the pre-configuration id setter below passes its argument
        // through Strings.gEnsureNonNull instead.
        if (attachPoint == null)
            throw new NullArgumentException("attachPoint");
        
        m_attachPoint = attachPoint;
    }
    
    public String getPreConfigurationActionId()
    {
        return m_preConfigActionId;
    }
    
    public void setPreConfigurationActionId(String preConfigActionId)
    {
        m_preConfigActionId = Strings.gEnsureNonNull(preConfigActionId);
    }

    // Private Data

    private Flags<InsertArticleFlag> m_flags;
    private String m_attachPoint;
    private String m_preConfigActionId;
}
