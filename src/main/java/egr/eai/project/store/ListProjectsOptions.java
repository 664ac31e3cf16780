package egr.eai.project.store;

import egr.eai.project.addr.AddressType;
import egr.eai.project.addr.ContactType;
import egr.generic.Immutable;
import egr.generic.ImmutableList;
import egr.generic.NullArgumentException;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

import java.net.URI;
import java.util.List;

/** Options for the list projects operation. */
@GDCType(module = "egr.eai.rpc.project.store", extensible = false)
public final class ListProjectsOptions
{

    /**
     * orderBy and the result address types start as empty immutable lists. The setters replace
     * them as a whole and never change them in place.
     */
    private String m_projGroupPattern = "*";
    private URI m_projURI;
    private AddressType m_addressType;
    private ContactType m_contactType;
    private String m_searchExpr = "";
    private ProjectFilter m_filter;
    private ImmutableList<ProjectSortSpec> m_orderBy = Immutable.emptyList();
    private ImmutableList<AddressType> m_resAddrTypes = Immutable.emptyList();
    /**
     * Offset and limit are boxed so that null can mean "not set". Check hasOffset or hasLimit
     * first, because getOffset and getLimit unbox and throw NullPointerException when the value is
     * unset.
     */
    private Long m_offset;
    private Long m_limit;

    /**
     * Sets the wildcard pattern of project group names.
     */
    public void setProjectGroupPattern(String projGroupPattern)
    {
        if (projGroupPattern == null) throw new NullArgumentException("projGroupPattern");
        m_projGroupPattern = projGroupPattern;
    }

    /**
     * Returns the wildcard pattern of the project group names.
     */
    @GDCElement(id = 1, defaultValue = "*")
    public String getProjectGroupPattern()
    {
        return m_projGroupPattern;
    }

    /**
     * Sets a project URI that is returned by the operation.
     */
    public void setProjectURI(URI projURI)
    {
        m_projURI = projURI;
    }

    /**
     * Returns a project URI that is returned by the operation.
     */
    @GDCElement(id = 2)
    public @GDCNullable URI getProjectURI()
    {
        return m_projURI;
    }

    /** Sets the AddressType for searching. */
    public void setAddressType(AddressType addrType)
    {
        m_addressType = addrType;
    }

    /** Returns the AddressType for searching. */
    @GDCElement(id = 3)
    public @GDCNullable AddressType getAddressType()
    {
        return m_addressType;
    }

    /** Sets the ContactType for searching. */
    public void setContactType(ContactType contactType)
    {
        m_contactType = contactType;
    }

    /** Returns the ContactType for searching. */
    @GDCElement(id = 4)
    public @GDCNullable ContactType getContactType()
    {
        return m_contactType;
    }

    /**
     * Sets an expression to restrict the returned projects.
     */
    public void setSearchExpression(String searchExpr)
    {
        if (searchExpr == null) throw new NullArgumentException("searchExpr");
        m_searchExpr = searchExpr;
    }

    /** Returns the expression to restrict the returned projects. */
    @GDCElement(id = 5, defaultValue = "")
    public String getSearchExpression()
    {
        return m_searchExpr;
    }

    /** Sets the filter for selecting projects. */
    public void setFilter(ProjectFilter filter)
    {
        m_filter = filter;
    }

    /** Returns the filter for selecting projects. */
    @GDCElement(id = 6)
    public @GDCNullable ProjectFilter getFilter()
    {
        return m_filter;
    }

    /** Sets the attributes used to order the result. */
    public void setOrderBy(List<ProjectSortSpec> orderBy)
    {
        // A null list or any null element throws before anything is stored, so a rejected call
        // leaves the previous order in place.
        if ((orderBy == null) || orderBy.stream().anyMatch(spec -> spec == null)) {
            throw new NullArgumentException("orderBy");
        }
        m_orderBy = Immutable.copy(orderBy);
    }

    /** Sets a single specification of how to sort the list of projects, replacing any previous one. */
    public void setOrderBy(ProjectSortSpec sortSpec)
    {
        if (sortSpec == null) {
            throw new NullArgumentException("sortSpec");
        }
        m_orderBy = Immutable.singletonList(sortSpec);
    }

    /** Sets a single attribute to sort the list of projects by, replacing any previous sort specification. */
    public void setOrderBy(ProjectAttribute attribute)
    {
        m_orderBy = Immutable.singletonList(new ProjectSortSpec(attribute));
    }

    /** Returns the attributes used to order the result. */
    @GDCElement(id = 7, defaultValue = "[]")
    public List<ProjectSortSpec> getOrderBy()
    {
        return m_orderBy;
    }

    /** Sets the address types to return address lists for. */
    public void setResultAddressTypes(List<AddressType> resAddrTypes)
    {
        // A null list or any null element throws before anything is stored, so the previous list
        // stays in place.
        if ((resAddrTypes == null) || resAddrTypes.stream().anyMatch(type -> (type == null))) {
            throw new NullArgumentException("resAddrTypes");
        }
        m_resAddrTypes = Immutable.copy(resAddrTypes);
    }

    /** Returns the address types to return address lists for. */
    @GDCElement(id = 8, defaultValue = "[]")
    public List<AddressType> getResultAddressTypes()
    {
        return m_resAddrTypes;
    }

    /** Sets the offset into the list of projects. */
    public void setOffset(long offset)
    {
        // Zero is accepted. Only negative offsets are rejected.
        if (offset < 0) throw new IllegalArgumentException("offset: must not be negative");
        m_offset = offset;
    }

    /** Resets the offset to a non-set value. */
    public void resetOffset()
    {
        m_offset = null;
    }

    /**
     * Must return true before getOffset is called.
     */
    public boolean hasOffset()
    {
        return (m_offset != null);
    }

    /** Returns the offset into the list of projects. */
    public long getOffset()
    {
        // Unboxes the stored value. Throws NullPointerException when no offset is set.
        return m_offset;
    }

    /**
     * The offset is serialized as "offset" through this private nullable pair, because the public
     * long getter cannot represent "unset". The paired setter repeats the non-negative check, so
     * decoded values obey the same rule.
     */
    @GDCElement(id = 9, name = "offset", setter = "gdcSetOffset")
    private @GDCNullable Long gdcGetOffset()
    {
        return m_offset;
    }

    private void gdcSetOffset(Long offset)
    {
        if ((offset != null) && (offset < 0)) {
            throw new IllegalArgumentException("offset: must not be negative");
        }
        m_offset = offset;
    }

    /** Limits the number of returned projects. The default is no limit. */
    public void setLimit(long limit)
    {
        // Zero is accepted here, unlike ListCompletionsOptions, which requires a positive limit.
        if (limit < 0) throw new IllegalArgumentException("limit: must not be negative");
        m_limit = limit;
    }

    /** Resets the limit to a non-set value. */
    public void resetLimit()
    {
        m_limit = null;
    }

    /**
     * Must return true before getLimit is called.
     */
    public boolean hasLimit()
    {
        return (m_limit != null);
    }

    /** Returns the limit on returned projects. */
    public long getLimit()
    {
        // Unboxes the stored value. Throws NullPointerException when no limit is set.
        return m_limit;
    }

    /**
     * The limit is serialized as "limit" through this nullable pair, because the public long
     * getter cannot represent "unset". gdcSetLimit repeats the non-negative check.
     */
    @GDCElement(id = 10, name = "limit", setter = "gdcSetLimit")
    private @GDCNullable Long gdcGetLimit()
    {
        return m_limit;
    }

    private void gdcSetLimit(Long limit)
    {
        if ((limit != null) && (limit < 0)) {
            throw new IllegalArgumentException("limit: must not be negative");
        }
        m_limit = limit;
    }

}
