package egr.eai.project.store;

import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.generic.NullArgumentException;

/** Options for the {@link IProjectStore#listCompletions} operation. */
public final class ListCompletionsOptions
{

    /**
     * Defaults: group pattern "*", no filter attribute, address type or contact type,
     * case-sensitive matching and no limit. Null marks each optional setting as unset.
     */
    private String m_projGroupPattern = "*";
    private ProjectAttribute m_filterAttribute;
    private AddressType m_addressType;
    private ContactType m_contactType;
    private String m_prefix = "";
    private boolean m_ignoreCase;
    private Integer m_limit;

    /**
     * Returns the wildcard pattern of the project group names.
     */
    public String getProjectGroupPattern()
    {
        return m_projGroupPattern;
    }

    /**
     * Set the wildcard pattern of project group names. The default is {@code "*"}.
     */
    public void setProjectGroupPattern(String projGroupPattern)
    {
        if (projGroupPattern == null) throw new NullArgumentException("projGroupPattern");
        m_projGroupPattern = projGroupPattern;
    }

    /** Sets the string-typed attribute to list completions for. */
    public void setFilterAttribute(ProjectAttribute attr)
    {
        // Only String-typed attributes are accepted, because completions are returned as strings.
        // Null clears the attribute.
        if ((attr != null) && (attr.getType() != String.class))
            throw new IllegalArgumentException("filter attribute must have string type");
        m_filterAttribute = attr;
    }

    /** Returns the attribute to list completions for. */
    public ProjectAttribute getFilterAttribute()
    {
        return m_filterAttribute;
    }

    /** Sets the {@link AddressType} for searching. */
    public void setAddressType(AddressType addrType)
    {
        m_addressType = addrType;
    }

    /** Returns the {@link AddressType} for searching. */
    public AddressType getAddressType()
    {
        return m_addressType;
    }

    /** Sets the {@link ContactType} for searching. */
    public void setContactType(ContactType contactType)
    {
        m_contactType = contactType;
    }

    /** Returns the {@link ContactType} for searching. */
    public ContactType getContactType()
    {
        return m_contactType;
    }

    /** Sets the prefix of the completions to return. */
    public void setPrefix(String prefix)
    {
        if (prefix == null) throw new NullArgumentException("prefix");
        m_prefix = prefix;
    }

    /** Returns the prefix of the completions to return. */
    public String getPrefix()
    {
        return m_prefix;
    }

    /** Set whether case is ignored for all string-related operations. */
    public void setIgnoreCase(boolean ignCase)
    {
        m_ignoreCase = ignCase;
    }

    /** Returns {@code true} if case is ignored for all string-related operations. */
    public boolean getIgnoreCase()
    {
        return m_ignoreCase;
    }

    /**
     * Null means unset. A set limit must be at least 1, so zero is rejected rather than meaning
     * "none".
     */
    public void setLimit(Integer limit)
    {
        if ((limit != null) && (limit <= 0)) throw new IllegalArgumentException("limit must be positive");
        m_limit = limit;
    }

    /**
     * Returns null when no limit is set.
     */
    public Integer getLimit()
    {
        return m_limit;
    }

}
