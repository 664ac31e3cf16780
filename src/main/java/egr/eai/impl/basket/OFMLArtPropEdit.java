package egr.eai.impl.basket;

import egr.eai.product.PropNameMode;

/**
 * Property editing for an OFML article; not supported.
 */
class OFMLArtPropEdit
{
    /**
     * Class constructor. Not supported.
     *
     * @param basket  the basket containing the OFML article
     * @param ofmlArt the OFML article
     *
     * @throws UnsupportedOperationException always
     */
    OFMLArtPropEdit(Basket basket, OFMLArticleItem ofmlArt)
    {
        // The constructor always throws, so no instance can exist and initialize() and reset() can
        // never be reached.
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     *
     * @param storePolicy the property name mode
     *
     * @throws UnsupportedOperationException always
     */
    void initialize(PropNameMode storePolicy)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported.
     *
     * @param includeInputs the reset option
     *
     * @throws UnsupportedOperationException always
     */
    void reset(boolean includeInputs)
    {
        throw new UnsupportedOperationException();
    }

}
