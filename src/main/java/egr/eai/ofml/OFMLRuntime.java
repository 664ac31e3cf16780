/*
 * Lists the two OFML runtimes, each of which also acts as a bit flag. Constants convert to and
 * from flag masks, and to and from their OBX names, and a lazily created AttributeParser reads
 * them from attributes.
 */
package egr.eai.ofml;

import egr.eai.util.xml.AttributeParser;
import egr.generic.Flag;
import egr.generic.Flags;

/**
 * OFML runtime environments.
 *
 */
public enum OFMLRuntime implements Flag<OFMLRuntime>
{
	GF,
	JRT;
	
	private static final Flags<OFMLRuntime> Mixed = new Flags<OFMLRuntime>(GF, JRT);
	
	private final int m_value;
	private final Flags<OFMLRuntime> m_flags;
	
	private OFMLRuntime() {
		// The bit comes from the ordinal, so GF is 1 and JRT is 2; reordering or inserting
		// constants changes stored masks.
		m_value = 1 << ordinal();
		m_flags = new Flags<OFMLRuntime>(this);
	}

	@Override public int value() {
		return m_value;
	}

	@Override public Flags<OFMLRuntime> flags() {
		return m_flags;
	}
	
	public static Flags<OFMLRuntime> flags(int flags)
	{
		return switch ( flags ) {
			case 0 -> Flags.empty();
			case 1 -> GF.flags(); 
			case 2 -> JRT.flags();
			// A mask of 3 returns the shared two-member set; masks above 3 fall through to
			// Flags.decode.
			case 3 -> Mixed;
			default -> Flags.decode(OFMLRuntime.class, flags);
		};
	}
	
	public String toOBXString() {
		return name();
	}
	
	public static OFMLRuntime fromOBXString(String str) throws IllegalArgumentException {
		try {
			return valueOf(str);
		} catch ( IllegalArgumentException e ) {
			// Any IllegalArgumentException from valueOf is replaced by one naming the bad input; a
			// null str still fails with NullPointerException.
			throw new IllegalArgumentException("str: invalid OFML runtime: " + str);
		}
	}
	
	private static volatile AttributeParser<OFMLRuntime> s_parser;
	public static AttributeParser<OFMLRuntime> parser() {
		AttributeParser<OFMLRuntime> parser = s_parser;
		// Racing first calls may each build a parser, but all of them are equivalent, and
		// whichever is stored last is kept.
		if ( parser == null ) {
			parser = new AttributeParser<OFMLRuntime>() {
				@Override
				public OFMLRuntime parse(String str) throws IllegalArgumentException {
					return fromOBXString(str);
				}
			};
			s_parser = parser;
		}
		
		return parser;
	}
}
