/*
 * Builds the exception message from the OFML runtimes whose flags are set. It checks them in the
 * order OFMLRuntime.values() returns them, so the names in the message follow declaration order.
 */
package egr.eai.ofml;

import egr.generic.Flags;

import java.util.ArrayList;

public class UnsupportedRuntimeException extends OFMLException {

	private static final long serialVersionUID = -8937786392819591579L;

	public UnsupportedRuntimeException(OFMLRuntime runtime) {
		super(formatMessage(runtime.flags()));
	}

	public UnsupportedRuntimeException(Flags<OFMLRuntime> flags) {
		super(formatMessage(flags));
	}

	private static String formatMessage(Flags<OFMLRuntime> flags) {
		ArrayList<String> names = new ArrayList<>();

		for (OFMLRuntime rt : OFMLRuntime.values()) {
			if (flags.test(rt))
				names.add(rt.toString());
		}

		// Zero, one or several set flags each give a different message. With two set runtimes X
		// and Y, the message reads "none of the following OFML runtimes supported: X, Y".
		switch (names.size()) {
		case 0:
			return "no OFML runtime specified";
		case 1:
			return "OFML runtime '" + names.get(0) + "' not supported";
		default: {
			StringBuilder buf = new StringBuilder();

			String delim = "none of the following OFML runtimes supported: ";
			for (String name : names) {
				buf.append(delim);
				buf.append(name);
				// After the first name the prefix is swapped for a separator, so the prefix
				// appears only once.
				delim = ", ";
			}

			return buf.toString();
		}
		}
	}
}
