/*
 * Abstract base holding a user's salutation, first, second and last name and company as plain
 * string fields behind the IAddressData and IUserData accessors. Every setter first asks the
 * subclass-supplied isRdOnly whether the object may change, and if so throws
 * ReadOnlyPropertyException carrying this object and the property name, before any field is
 * touched. The working setters then store the value, turning any input that Strings.gIsNullOrEmpty
 * accepts into null, and the matching getters return the stored field unchanged.
 */
package egr.eai.fw.app;

import egr.eai.exceptions.ReadOnlyPropertyException;
import egr.eai.fw.IAddressData;
import egr.eai.fw.IAddressDataChangeListener;
import egr.eai.fw.IUserData;
import egr.generic.Strings;

/**
 * Package-private and abstract, so only classes in egr.eai.fw.app can extend it, and each must
 * implement isRdOnly.
 */
abstract class UserData implements IAddressData, IUserData
{
    /**
     * The only hook subclasses must supply; every setter calls it on each invocation rather than
     * caching it, so a subclass can switch an object between writable and read-only over its
     * lifetime.
     */
    abstract boolean isRdOnly();

    @Override
    public boolean isEditable()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void addChangeListener(IAddressDataChangeListener listener)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeChangeListener(IAddressDataChangeListener listener)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Package-private, so code in this package can assign it directly and skip both the read-only
     * check and the null normalisation that setSalutation applies.
     */
    String m_salutation;
    @Override
    public void setSalutation(String value) throws ReadOnlyPropertyException
    {
        // The check precedes the assignment, so a rejected call leaves the previous salutation in
        // place.
        if (isRdOnly())
        {
            // The second argument is the reported property name: the setter name without "set",
            // with a lowercase first letter.
            throw new ReadOnlyPropertyException(this, "salutation");
        }
        // For example, setSalutation("") stores null, so getSalutation then returns null rather
        // than an empty string; a non-empty value is stored as given, with no trimming in this
        // code.
        m_salutation = Strings.gIsNullOrEmpty(value) ? null : value;
    }

    @Override
    public String getSalutation()
    {
        // Null both when never set and when last set to a value that Strings.gIsNullOrEmpty
        // accepts.
        return m_salutation;
    }

    String m_firstName;
    @Override
    public void setFirstName(String value) throws ReadOnlyPropertyException
    {
        // A read-only object throws before the assignment below, so the old first name survives.
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "firstName");
        }
        // Same normalisation as the salutation: an empty or null input is kept as null, so callers
        // test only for null.
        m_firstName = Strings.gIsNullOrEmpty(value) ? null : value;
    }

    @Override
    public String getFirstName()
    {
        return m_firstName;
    }

    String m_secondName;
    @Override
    public void setSecondName(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "secondName");
        }
        // Second name is normalised like the other name parts; a non-empty value is kept exactly
        // as passed.
        m_secondName = Strings.gIsNullOrEmpty(value) ? null : value;
    }

    @Override
    public String getSecondName()
    {
        return m_secondName;
    }

    String m_lastName;
    @Override
    public void setLastName(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "lastName");
        }
        // Storing null instead of "" lets getLastName callers rely on a single null test to mean
        // "no last name".
        m_lastName = Strings.gIsNullOrEmpty(value) ? null : value;
    }

    @Override
    public String getLastName()
    {
        return m_lastName;
    }

    String m_emailAddr;
    String m_company;
    @Override
    public void setCompany(String value) throws ReadOnlyPropertyException
    {
        // Checked before the assignment, so on a read-only object the stored company stays
        // unchanged.
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "company");
        }
        // Company follows the same rule as the name fields: empty input becomes null.
        m_company = Strings.gIsNullOrEmpty(value) ? null : value;
    }

    @Override
    public String getCompany()
    {
        // Returns the field as stored, which is null after an empty or null setCompany.
        return m_company;
    }

    String m_jobFunction;
    @Override
    public void setJobFunction(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "jobFunction");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getJobFunction()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_organization;
    @Override
    public void setOrganization(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "organization");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getOrganization()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_street;
    @Override
    public void setStreetAddress(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "streetAddress");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getStreetAddress()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_city;
    @Override
    public void setCity(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "city");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getCity()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_stateOrProvince;
    @Override
    public void setStateOrProvince(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "stateOrProvince");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getStateOrProvince()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_cityCode;
    @Override
    public void setCityCode(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "cityCode");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getCityCode()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_poBox;
    @Override
    public void setPostOfficeBox(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "postOfficeBox");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getPostOfficeBox()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_postalCode;
    @Override
    public void setCityPostalCode(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "cityPostalCode");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getCityPostalCode()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_poBoxPostalCode;
    @Override
    public void setPOBoxPostalCode(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "POBoxPostalCode");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getPOBoxPostalCode()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_country;
    @Override
    public void setCountry(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "country");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getCountry()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_language;
    @Override
    public void setLanguage(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "language");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getLanguage()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_privatePhone;
    @Override
    public void setEmailAddress(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "emailAddress");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getEmailAddress()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_businessPhone;
    @Override
    public void setHomePhone(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "homePhone");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getHomePhone()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_pager;
    @Override
    public void setWorkPhone(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "workPhone");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getWorkPhone()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_mobile;
    @Override
    public void setPager(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "pager");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getPager()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_fax;
    @Override
    public void setMobilePhone(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "mobilePhone");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getMobilePhone()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_webPage;
    @Override
    public void setFax(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "fax");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getFax()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_custom1;
    @Override
    public void setWebPage(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "webPage");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getWebPage()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_custom2;
    @Override
    public void setCustom1(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "custom1");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getCustom1()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_custom3;
    @Override
    public void setCustom2(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "custom2");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getCustom2()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_custom4;
    @Override
    public void setCustom3(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "custom3");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getCustom3()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setCustom4(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "custom4");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getCustom4()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    String m_notes;
    @Override
    public void setNotes(String value) throws ReadOnlyPropertyException
    {
        if (isRdOnly())
        {
            throw new ReadOnlyPropertyException(this, "notes");
        }
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getNotes()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
