package egr.eai.ws.session;

import egr.eai.ws.WebServiceFault;
import egr.generic.Strings;
import egr.generic.gdr.convert.annotation.GDCNullable;
import egr.generic.gdr.convert.annotation.GDCType;

/**
 * Deserialization builds instances through GDCFactory rather than the constructors below.
 */
@GDCType(factoryClass = SessionServiceFault.GDCFactory.class)
public class SessionServiceFault extends WebServiceFault
{
    private static final long serialVersionUID = 8912480758434909571L;

    /**
	 * Creates a new instance of <code>SessionServiceFault</code>
	 *
	 * @param s
	 * @param args
	 */
	public SessionServiceFault(final String s, final Object... args)
	{
		super(s, args);
	}

	/**
	 * Creates a new instance of <code>SessionServiceFault</code>
	 *
	 * @param cause
	 * @param s
	 * @param args
	 */
	public SessionServiceFault(final Throwable cause, final String s, final Object... args)
	{
		super(cause, s, args);
	}

	@SuppressWarnings("unused")
	static class GDCFactory
	{
		public @GDCNullable String message;

		/** Creates a new instance of <code>GDCFactory</code> */
		GDCFactory()
		{
		}

		SessionServiceFault createInstance()
		{
			// The message may arrive as null, so it passes through gEnsureNonNull first; no format
			// arguments are supplied.
			return new SessionServiceFault(Strings.gEnsureNonNull(this.message));
		}
	}
}
