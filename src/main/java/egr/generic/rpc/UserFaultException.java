/*
 * Reply error holding the fault value that decodeReply decoded with faultDec, returned by
 * getFault.
 */
package egr.generic.rpc;

public final class UserFaultException extends RPCErrorException {

    Object getFault() {
        return m_fault;
    }

    UserFaultException(Object fault) {
        m_fault = fault;
    }

    private final Object m_fault;
}
