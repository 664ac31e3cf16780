package egr.eai.fapi;

import egr.generic.Flag;
import egr.generic.Flags;

/**
 * System callback flags.
 */
public enum SystemCBFlag implements Flag<SystemCBFlag>
{
	/** Format evaluation string result. */
	FmtEval(0x0001),
	/** Get EAI internals, or other system internals, required by those agents.
	 * This flag determines getting by side effect (as common eval), yet in these cases
	 * the environment should also check if vin is provided.
	 */
	Internal(0x0002);

	private final int m_value;
	private final Flags<SystemCBFlag> m_flags;
	private SystemCBFlag(int value)
	{
		this.m_value = value;
		this.m_flags = new Flags<SystemCBFlag>(this);
	}
	public int value()
	{
		return this.m_value;
	}
	public Flags<SystemCBFlag> flags()
	{
		return this.m_flags;
	}
	public static Flags<SystemCBFlag> flags(int value)
	{
		// Values 0 to 3 return prebuilt sets without decoding; any other value, including unknown
		// bits, is left to Flags.decode.
		switch(value)
		{
			case 0x0000:
				return Flags.empty();
			case 0x0001:
				return FmtEval.flags();
			case 0x0002:
				return Internal.flags();
			case 0x0003:
				return s_fmtEvalInternal;
			default:
				return Flags.decode(SystemCBFlag.class, value);
		}
	}
	/**
	 * Declared after the constants, so FmtEval and Internal already exist when this shared set is
	 * built.
	 */
	private static final Flags<SystemCBFlag> s_fmtEvalInternal = new Flags<>(FmtEval, Internal);

}
