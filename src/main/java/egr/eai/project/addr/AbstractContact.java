package egr.eai.project.addr;

import egr.eai.exceptions.ArgumentException;
import egr.eai.exceptions.ReadOnlyPropertyException;

import java.util.List;

/**
 * Empty binding implementation of {@link IContact}; all setters throw
 * ReadOnlyPropertyException. This class is useful to support a subset of the
 * contact fields while throwing an exception when an unsupported field is set.
 */
public abstract class AbstractContact implements IContact {
    /**
     * Subclasses override the setters for supported contact fields. The rest throw, naming the
     * field, e.g. "lastName".
     */
    protected AbstractContact() {
    }

    @Override
    public void setContactType(ContactType value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "contactType");
    }

    @Override
    public void setContactNumber(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "contactNumber");
    }

    @Override
    public void setTitle(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "title");
    }

    @Override
    public void setFirstName(String value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "firstName");
    }

    /**
     * ArgumentException stays in the signature for overrides that validate; this default only
     * throws ReadOnlyPropertyException.
     */
    @Override
    public void setLastName(String value) throws ReadOnlyPropertyException, ArgumentException {
        throw new ReadOnlyPropertyException(this, "lastName");
    }

    @Override
    public void setCommAddresses(List<CommAddress> value) throws ReadOnlyPropertyException {
        throw new ReadOnlyPropertyException(this, "commAddresses");
    }
}
