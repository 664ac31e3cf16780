package egr.eai.basket.export;

import egr.eai.types.Color;

import java.security.MessageDigest;

public
interface IShadowPlaneParameterSet {
    /*! @return border of the shadow plane
    */
    public
    double getBorder();

    /*! @return color of shadow plane
    */
    public
    Color getColor();

    /*! @return smoothness of shadow
    */
    public
    double getSmoothness();

    /*! @return mirror effect of shadow plane
    */
    public
    double getMirror();

    /*! @return colormode
    */
    public
    ShadowPlaneColorMode getColorMode();

    /*! @return size of shadow map in pixels
    */
    public
    int getMapSize();

    /*! @return shadow filter
    */
    public
    ShadowFilter getFilter();

    /*! @return maximum y position of shadow
    */
    public
    double getMaxY();

    /*! @return intensity of shadow
    */
    public
    double getIntensity();

    /*! @return number of samples
    */
    public
    int getSamples();

    /**
     * Writes these shadow plane parameters into the caller's digest, which the caller owns and
     * completes after adding any other settings it needs in the hash.
     */
    public
    void update(MessageDigest digest);
}
