/*
 * Looks up a parameter by name, returning an RpnValue paired with a String.
 */
package egr.generic.rpn;

import egr.generic.Pair;

public interface RpnParamSet {
	Pair<RpnValue, String> getValue(String name);
}
