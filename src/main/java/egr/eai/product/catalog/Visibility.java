package egr.eai.product.catalog;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * This enumeration is used to represent which representation types of objects have to be available to be displayed
 * in certain situations.
 */
public enum Visibility implements Flag<Visibility>
{
	/**
	 * Corresponds to 3D objects.
	 */
	ThreeDim(1),
	
	/**
	 * Corresponds to 2D representations.
	 */
	TwoDim(2),

	/**
	 * Corresponds to planning objects.
	 */
	Planning(4),
	
	/**
	 * Corresponds to objects containing configuration data.
	 */
	Configuration(8),
	
	/**
	 * Marks objects that are not meant for the basket.
	 */
	NotBasket(16);
	
	private final int m_value;
	private final Flags<Visibility> m_flags;
	
	/**
	 * Each value is a distinct power of two, so a set of flags packs into one int mask.
	 */
	private Visibility(int value)
	{
		m_value = value;
		// Each constant's single-flag instance is built once and shared by every flags() call.
		m_flags = new Flags<>(this);
	}
	
	@Override
	public int value()
	{
		return m_value;
	}
	
	@Override
	public Flags<Visibility> flags()
	{
		return m_flags;
	}
	
//	---- Class data & methods
	
	public static Flags<Visibility> flags(int v)
	{
		Flags<Visibility> f;
		
		// Common masks return shared preset instances, e.g. 0b1011 = Configuration|TwoDim|ThreeDim
		// is ConfigurationAll. Any mask containing NotBasket (16) always goes to decode.
		switch(v)
		{
		case 0b0000: return None;
		case 0b0001: return ThreeDim.flags();
		case 0b0010: return TwoDim.flags();
		case 0b0100: return Planning.flags();
		case 0b1000: return Configuration.flags();
		case 0b1011: return ConfigurationAll;
		case 0b1101: return ThreeDimAll;
		case 0b1110: return TwoDimAll;
		case 0b1111: return All;
		default:
			f = Flags.decode(Visibility.class,v);
			break;
		}
		
		return f;
	}
	
	
	/**
	 * Flags instance with no flags.
	 */
	public static final Flags<Visibility> None				= Flags.empty();
	/**
	 * Flags instance for the configuration, 2D and 3D flags.
	 */
	public static final Flags<Visibility> ConfigurationAll	= new Flags<>(Configuration,TwoDim,ThreeDim);
	/**
	 * Flags instance for the configuration, planning and 3D flags.
	 */
	public static final Flags<Visibility> ThreeDimAll		= new Flags<>(Configuration,Planning,ThreeDim);
	/**
	 * Flags instance for the configuration, planning and 2D flags.
	 */
	public static final Flags<Visibility> TwoDimAll			= new Flags<>(Configuration,Planning,TwoDim);
	/**
	 * {@link Flags} instance for all flags except {@link #NotBasket}.
	 */
	public static final Flags<Visibility> All				= new Flags<>(Configuration,Planning,TwoDim,ThreeDim);
}
