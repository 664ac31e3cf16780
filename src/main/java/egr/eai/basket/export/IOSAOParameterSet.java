package egr.eai.basket.export;

import java.security.MessageDigest;

public
interface IOSAOParameterSet {
    /*! @return radius of shadow
    */
    public
    double getRadius();

    /*! @return intensity of shadow
    */
    public
    double getIntensity();

    /*! @return resolution of shadow map in pixel
    */
    public
    int getMapSize();

    /*! @return smoothness factor
    */
    public
    double getSmoothness();

    /*! @return number of samples
    */
    public
    int getSamples();

    /**
     * Writes these parameters into the caller's digest; the caller owns it and completes the hash.
     */
    public
    void update(MessageDigest digest);
}
