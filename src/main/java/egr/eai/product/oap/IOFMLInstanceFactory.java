package egr.eai.product.oap;

import egr.eai.basket.BasketException;
import egr.eai.dsr.DataRegistrationException;
import egr.eai.exceptions.DatabaseException;
import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;

/**
 * Supplies object paths for OFML instances.
 */
public interface IOFMLInstanceFactory {

    /**
     * Return an {@link egr.eai.ofml.ObjectPath object path} into which an OFML instance may be placed.
     * @param create
     * @return {@link egr.eai.ofml.ObjectPath object path} into which an OFML instance may be placed.
     */
	ObjectPath getInstance(boolean create) throws DataRegistrationException, DatabaseException, OFMLException, BasketException;
}
