/*
 * Gives IAddress implementations a base in which every setter, and also addContact and
 * removeContact, rejects the call by throwing ReadOnlyPropertyException with the name of the
 * affected property. A subclass overrides only the mutators for the fields it can store and
 * inherits the rejection for all the others. A caller therefore learns at the moment of the set
 * that a field is unsupported, and the value is not silently dropped. The class holds no state of
 * its own.
 */
package egr.eai.project.addr;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;

import java.util.List;

/**
 * Empty binding implementation of {@link IAddress}; all setters throw
 * ReadOnlyPropertyException. This class is useful to support a subset of the
 * address fields while throwing an exception when an unsupported field is set.
 */
public abstract class AbstractAddress implements IAddress {
    /**
     * Protected so that only subclasses create instances; there is nothing to initialise because
     * the class has no fields.
     */
    protected AbstractAddress() {
    }

    @Override
    public void setAddressNumber(String value) throws ReadOnlyPropertyException {
        // The string is the property name the exception reports; an override for a supported field
        // replaces this body rather than calling super, since super always throws.
        throw new ReadOnlyPropertyException(this, "addressNumber");
    }

    @Override
    public void setAddressId(AddressId value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "addressId");
    }

    @Override
    public void setTitle(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "title");
    }

    /**
     * ArgumentException is declared so that an override may reject a bad value; this base version
     * never throws it and only reports the property as read-only.
     */
    @Override
    public void setName1(String value) throws ReadOnlyPropertyException, ArgumentException {
        throw new ReadOnlyPropertyException(this, "name1");
    }

    @Override
    public void setName2(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "name2");
    }

    @Override
    public void setName3(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "name3");
    }

    @Override
    public void setName4(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "name4");
    }

    @Override
    public void setStreet(String value) throws ReadOnlyPropertyException, ArgumentException {
        throw new ReadOnlyPropertyException(this, "street");
    }

    @Override
    public void setStreet2(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "street2");
    }

    @Override
    public void setCountryCode(String value) throws ReadOnlyPropertyException, ArgumentException {
        throw new ReadOnlyPropertyException(this, "countryCode");
    }

    @Override
    public void setPostalCode(String value) throws ReadOnlyPropertyException, ArgumentException {
        throw new ReadOnlyPropertyException(this, "postalCode");
    }

    @Override
    public void setLocation(String value) throws ReadOnlyPropertyException, ArgumentException {
        throw new ReadOnlyPropertyException(this, "location");
    }

    @Override
    public void setDistrict(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "district");
    }

    @Override
    public void setRegionCode(String value) throws ReadOnlyPropertyException, ArgumentException {
        throw new ReadOnlyPropertyException(this, "regionCode");
    }

    @Override
    public void setPOBox(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "poBox");
    }

    @Override
    public void setTaxCode(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "taxCode");
    }

    @Override
    public void setTaxCodeEU(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "taxCodeEU");
    }

    @Override
    public void setTaxCodeUSA(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "taxCodeUSA");
    }

    @Override
    public void setCommAddresses(List<CommAddress> value) throws ReadOnlyPropertyException {
        // Unlike the other setters, this exception is built from the property name alone, without
        // passing this.
        throw new ReadOnlyPropertyException("commAddresses");
    }

    /**
     * Adding and removing contacts both report the same property name, contacts, so a subclass
     * that supports only one of them overrides just that method.
     */
    @Override
    public void addContact(IContact contact) throws ReadOnlyPropertyException, ArgumentException {
        throw new ReadOnlyPropertyException(this, "contacts");
    }

    @Override
    public boolean removeContact(int internalNumber) throws ReadOnlyPropertyException {
        // Because the call always throws, no boolean result is produced here; an override decides
        // what true and false mean.
        throw new ReadOnlyPropertyException(this, "contacts");
    }
}
