package egr.eai.types;

/**
 * Immutable pair of doubles. Negative, NaN or infinite dimensions are kept as given.
 */
public final class Size {

    public final double width;
    public final double height;

    /**
     * Constructs a zero size object.
     */
    public Size()
    {
        this.width = 0.0;
        this.height = 0.0;
    }

    /**
     * Constructs a size object from the specified width and height.
     * <p>
     * The specified values are not checked for any valid range.
     */
    public Size(double width, double height)
    {
        this.width = width;
        this.height = height;
    }

} // class Size
