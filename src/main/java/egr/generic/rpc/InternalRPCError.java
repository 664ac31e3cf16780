package egr.generic.rpc;

/**
 * Signals that an internal error has occurred while processing a request.
 */
public final class InternalRPCError extends RPCErrorException {

    /**
     * Fixed so serialized instances remain compatible.
     */
    private static final long serialVersionUID = -5764070844464130986L;

    /**
     * Creates a new {@link InternalRPCError} instance.
     */
    public InternalRPCError() {
        // The message is fixed and carries no request details.
        super("internal error processing request");
    }
}
