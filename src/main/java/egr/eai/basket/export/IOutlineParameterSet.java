package egr.eai.basket.export;

import egr.eai.types.Color;

import java.security.MessageDigest;

public
interface IOutlineParameterSet {
    /*! @return number of scanlines
    */
    public
    int getNumberOfScanLines();

    /*! @return smoothness of lines
    */
    public
    double getSmoothness();

    /*! @return minimum length of lines
    */
    public
    double getMinimumLineLength();

    /*! @return minimum area
    */
    public
    double getMinimumArea();

    /*! @return line width
    */
    public
    int getLineWidth();

    /*! @return line color
    */
    public
    Color getLineColor();

    /*! @return fill color
    */
    public
    Color getFillColor();

    /**
     * Writes these outline parameters into the caller's digest, which the caller owns and
     * completes; this is the only place the interface touches the digest.
     */
    public
    void update(MessageDigest digest);
}
