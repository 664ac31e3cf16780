/*
 * Maps the eight planning directions to two-letter symbols. The first letter names the primary
 * side (R, L, F or B) and the second the secondary side, and format writes them with an '@'
 * prefix. A NULL symbol parses to null and null is written through formatNULL; any other symbol is
 * a parse error. The codes in the two switches must stay in step, since format has to write
 * exactly what parse accepts.
 */
package egr.eai.impl.gf.cobra.oi;

import egr.eai.impl.gf.cobra.CobraFormat;
import egr.eai.impl.gf.cobra.SymbolFormat;
import egr.eai.ofml.IOFMLParseContext;
import egr.eai.ofml.Symbol;
import egr.eai.ofml.oi.PlanningDirection;

import java.nio.charset.Charset;
import java.text.ParseException;

public final class PlanningDirectionFormat extends CobraFormat<PlanningDirection> {

public static final PlanningDirectionFormat INSTANCE = new PlanningDirectionFormat();

private PlanningDirectionFormat() {
		super(PlanningDirection.class);
}

public static PlanningDirection parse(IOFMLParseContext context) throws ParseException {
	Symbol value = SymbolFormat.parse(context);
	if (value == null) return null;

	// Matching is case-sensitive. For example, "RF" gives Right_Front, which format writes back as
	// "@RF", while "rf" is rejected.
	switch (value.toString()) {
	case "RF":
		return PlanningDirection.Right_Front;
	case "RB":
		return PlanningDirection.Right_Back;
	case "LF":
		return PlanningDirection.Left_Front;
	case "LB":
		return PlanningDirection.Left_Back;
	case "FR":
		return PlanningDirection.Front_Right;
	case "FL":
		return PlanningDirection.Front_Left;
	case "BR":
		return PlanningDirection.Back_Right;
	case "BL":
		return PlanningDirection.Back_Left;
	default:
		throw newParseException(context, "not a valid planning direction: %s", value);
	}
}

public static void format(Charset charset, PlanningDirection planningDirection, StringBuilder output) {
	if (formatNULL(planningDirection, output)) {
		return;
	}

	switch (planningDirection) {
		case Right_Front: {
			output.append("@RF");
			break;
		}
		case Right_Back: {
			output.append("@RB");
			break;
		}
		case Left_Front: {
			output.append("@LF");
			break;
		}
		case Left_Back: {
			output.append("@LB");
			break;
		}
		case Front_Right: {
			output.append("@FR");
			break;
		}
		case Front_Left: {
			output.append("@FL");
			break;
		}
		case Back_Right: {
			output.append("@BR");
			break;
		}
		case Back_Left: {
			output.append("@BL");
			break;
		}
		default:
			// This is reachable only if the enum gains a constant that has no case here.
			throw new AssertionError("unknown enum value: " + planningDirection);
	}
}

@Override
protected PlanningDirection doParse(IOFMLParseContext context) throws ParseException {
	return parse(context);
}

@Override
protected void doFormat(Charset charset, PlanningDirection planningDirection, StringBuilder output) {
	format(charset, planningDirection, output);
}

}
