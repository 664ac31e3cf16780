package egr.eai.basket;

import egr.eai.util.xml.AttributeParser;

import javax.xml.bind.annotation.XmlType;

/** The set-article display mode of a {@link IBasketViewConfig}.
 *  @see IBasketViewConfig#getSetArticleMode()
 */
@XmlType(name="SetArticleMode")
public enum SetArticleMode {
    /** Expand the set articles. Default if no view configuration is given. */
    Expand,
    /** Collapse the set articles. */
    Collapse,
    /** Expand or collapse set articles dynamically. */
    Dynamic,
    /** Break up set articles. */
    BreakUp;
    //----------------------------------------------------------------------------------------------

    /** Obtains the integer value to express this value in order table (OBX) format or vice versa.
     *  @return {@link #Expand} &lt;--&gt; 0,
     *  {@link #Collapse} &lt;--&gt; 1, {@link #Dynamic} &lt;--&gt; 2, or {@link #BreakUp} &lt;--&gt; 3; */
    public int getOBXValue () {
        // The cases are listed out of order, but the values equal declaration order 0..3. This
        // table must mirror fromOBXValue.
        switch (this) {
            case Dynamic:   return 2;
            case Collapse:  return 1;
            case Expand:    return 0;
            case BreakUp:   return 3;
        }
        throw new AssertionError();
    }   // getOBXValue

    /** Converts the value from order table (OBX) format.
     *  @param i The integer representation of the set-article mode.
     *  @return The corresponding set-article mode.
     *  @exception IllegalArgumentException thrown iff argument value is no valid OBX integer
     *  representation of a set-article mode.
     *  @see #getOBXValue
     */
    public static SetArticleMode fromOBXValue (int i) throws IllegalArgumentException {
        switch (i) {
            case 0:     return Expand;
            case 1:     return Collapse;
            case 2:     return Dynamic;
            case 3:     return BreakUp;
        }
        // Any value outside 0..3, for example 4, ends up here.
        throw new IllegalArgumentException("invalid set-article mode: " + i);
    }   // fromOBXValue

    /** Determines the set-article mode in effect for given configuration data.
     *  @param viewCfg The configuration data.
     *  @return The set-article mode, {@link #Expand} if <tt>viewCfg</tt> is <em>null</em>.
     */
    public static SetArticleMode get (IBasketViewConfig viewCfg) {
        // A null configuration falls back to Expand, the documented default.
        return (viewCfg != null ? viewCfg.getSetArticleMode() : Expand);
    }   // get

    /** Returns a parser to interpret the string {@linkplain #getOBXValue() order table value} (OBX)
     *  of the set-article mode.
     *  @return The parser. */
    public static AttributeParser<SetArticleMode> parser () {
        // Lazy creation without locking. A race may build two parsers, which is harmless because
        // the parser holds no state.
        var parser = s_parser;
        if (parser == null) {
            s_parser = parser = new AttributeParser<SetArticleMode>() {
                @Override public SetArticleMode parse (String str) throws IllegalArgumentException {
                    try {
                        // For example, "2" yields Dynamic. Non-numeric text is rethrown as
                        // IllegalArgumentException, the same exception as an out-of-range number.
                        return fromOBXValue(Integer.parseInt(str));
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("invalid set-article mode: " + str);
                    }
                }
            };
        }
        return parser;
    }   // parser

    private static volatile AttributeParser<SetArticleMode> s_parser;

}   // SetArticleMode
