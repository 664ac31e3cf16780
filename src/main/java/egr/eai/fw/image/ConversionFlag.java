/*
 * Sorts image conversion options into four bit groups, each with a mask constant and value
 * constants that fall inside that mask: color mode 0x03, alpha dither 0x0C, dither 0x30 and dither
 * preference 0xC0. The groups share no bits, so one value from each can be combined. In each group
 * the zero value is the choice read when none of the mask's bits are set.
 */
package egr.eai.fw.image;

import egr.generic.Flag;
import egr.generic.Flags;

//===================================================================================================================
// ConversionFlag enum.
public enum ConversionFlag implements Flag<ConversionFlag> // checkstyle: resume
{
	// Color mode.
	ColorModeMask   (0x03),
	AutoColor       (0x00),
	ColorOnly       (0x03),
	MonoOnly        (0x02),

	// Dither mode.
	DitherMask      (0x30),
	DiffuseDither   (0x00),
	OrderedDither   (0x10),
	ThresholdDither (0x20),

	// Alpha buffer mode.
	AlphaDitherMask     (0x0C),
	ThresholdAlphaDither(0x00),
	OrderedAlphaDither  (0x04),
	DiffuseAlphaDither  (0x08),
	NoAlpha             (0x0C),

	// Optimization.
	DitherModeMask(0xC0),
	PreferDither  (0x40),
	AvoidDither   (0x80),
	AutoDither    (0x00); // checkstyle: resume

	// Constructors.
	ConversionFlag(int value_)
	{
		m_value = value_;
		// Each constant builds its Flags object once here, and flags() returns that same object.
		m_flags = new Flags<>(this);
	}

	public int value()
	{
		return m_value;
	}

	@Override
	public Flags<ConversionFlag> flags()
	{
		return m_flags;
	}

	// Private fields.
	private final int                 m_value;
	private final Flags<ConversionFlag> m_flags;
}
