/*
 * Signals an RPC error raised when a callee could not encode its procedure results.
 */
package egr.generic.rpc;

public final class ResultEncodingException extends RPCErrorException {

	public ResultEncodingException () {
		super("callee failed to encode procedure result(s)");
	}

	private static final long serialVersionUID = 2730505083336009440L;
}
