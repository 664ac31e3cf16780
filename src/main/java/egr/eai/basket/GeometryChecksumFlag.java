package egr.eai.basket;

import egr.generic.Flag;
import egr.generic.Flags;

public enum GeometryChecksumFlag implements Flag<GeometryChecksumFlag>
{
    /** If set, then also sub articles are included in the checksum calculation. */
    IncludeSubArticles  ,
    /** If set, don't instantiate the OFML object. */
    DontInstantiateOFMLObject,
    /** Only calculate if known. */
    OnlyIfKnown         ,
    /** Apply transformations. */
    WithTransformation  ,
    /** Include 2D symbols. */
    Include2DSymbols    ,
    ;

    /**
     * Bit by ordinal: IncludeSubArticles=1, DontInstantiateOFMLObject=2, OnlyIfKnown=4,
     * WithTransformation=8, Include2DSymbols=16.
     */
    private final int m_value = 1 << ordinal();
    private final Flags<GeometryChecksumFlag> m_flags = new Flags<>(this);

    @Override
    public int value()
    {
        return m_value;
    }



    @Override
    public Flags<GeometryChecksumFlag> flags()
    {
        return m_flags;
    }
}
