/*
 * Callback evaluating a named function using the given RpnEval; may throw RpnException.
 */
package egr.generic.rpn;

public interface RpnExternFuncs {
	void evalFunc(String name, RpnEval eval) throws RpnException;
}
