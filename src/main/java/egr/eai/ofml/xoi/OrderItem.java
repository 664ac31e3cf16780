package egr.eai.ofml.xoi;

import egr.eai.ofml.OFMLException;
import egr.eai.ofml.ObjectPath;
import egr.eai.ofml.oi.Article;

/**
 * Extended OFML-equivalent to {@link Article}.
 */
public interface OrderItem extends Article
{

    /**
     * Gets the planning element of this order item.
     *
     * @return Object path of the planning element.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    ObjectPath getPlElement() throws OFMLException;

    /**
     * Gets an order data instance for this order item.
     *
     * @param language Language to use for in-lining text data.
     *
     * @return Order data instance for this order item.
     *
     * @throws OFMLException in case of general XOI exceptions.
     */
    OrderData getCompleteData(String language) throws OFMLException;

}
