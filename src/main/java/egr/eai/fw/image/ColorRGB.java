package egr.eai.fw.image;

//======================================================================================================================
// ColorRGB class.
public final class ColorRGB // checkstyle: resume
{
	// Public constructors
	public ColorRGB(int red_, int green_, int blue_)
	{
		// Each channel is clamped before it is stored, so no value outside 0-255 reaches a field.
		m_red = clamp(red_);
		m_green = clamp(green_);
		m_blue = clamp(blue_);
		// -1 is stored as 255 once masked, so a color built without alpha reads as fully opaque.
		m_alpha = -1;
	}

	public ColorRGB(int red_, int green_, int blue_, int alpha_)
	{
		m_red = clamp(red_);
		m_green = clamp(green_);
		m_blue = clamp(blue_);
		m_alpha = clamp(alpha_);
	}

	// Public accessors
	public int getRed()
	{
		// Masking undoes sign extension: 200 is stored as byte -56 and read back as 200.
		return m_red & 0xFF;
	}

	public int getGreen()
	{
		return m_green & 0xFF;
	}

	public int getBlue()
	{
		return m_blue & 0xFF;
	}

	public int getAlpha()
	{
		return m_alpha & 0xFF;
	}

	// Private utility methods
	private static byte clamp(int val_)
	{
		// Values 0-255 pass unchanged; negatives become 0 and larger values 255, e.g. 300 gives
		// 255.
		if ((val_ & ~0xFF) == 0)
		{
			// already clamped
			return (byte)val_;
		}

		// clamp value to lower or upper bounds
		return val_ < 0 ? (byte)0 : (byte)-1;
	}

	// Private fields.
	private final byte m_red;
	private final byte m_green;
	private final byte m_blue;
	private final byte m_alpha;
}
