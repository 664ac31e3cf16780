package egr.eai.fapi;

import egr.eai.types.Vector3;

/**
 * Wrapper methods for OPL/RPL commands;
 * often more convenient.
 * 
 * 
 */
public interface IFApiCreate
{
    /**
     * @param className Class name
     * @param objName Object name
     * @param operation Whether the object to be inserted should be activated afterwards
     * @param dimension Dimension of the object
     * @param args Further arguments
     * @param preference Optional preference
     * @return The new OID (the OID of the object that was created while executing this command)
     *
     * @throws FApiException
     * @throws FApiShellException
     */
    String createObject(
            final String className,
            final String objName,
            final boolean operation,
            final Vector3 dimension,
            final String args,
            final String preference)
                    throws FApiException, FApiShellException;

    /**
     * This method inserts a new object with specified class properties.
     * 
     * @param className Class name
     * @param objName Object name
     * @param operation Whether the object to be inserted should be activated afterwards
     * @param dimension Dimension of the object
     * @param args Further arguments
     * @param preference Optional preference
     * @param flags Flags
     * @return The new OID (the OID of the object that was created while executing this command)
     *
     * @throws FApiException
     * @throws FApiShellException
     */
    String createObject2(
            final String className,
            final String objName,
            final boolean operation,
            final Vector3 dimension,
            final String args,
            final String preference,
            final int flags)
                    throws FApiException, FApiShellException;

    /**
     * This method sets the command string.
     * 
     * @param opl The OPL command string.
     * @throws FApiException
     * @throws FApiShellException
     */
    void setCmdString( final String opl ) throws FApiException, FApiShellException;

    /**
     * This method retrieves the command string.
     * 
     * @return The OPL command string
     * @throws FApiException
     * @throws FApiShellException
     */
    String getCmdString() throws FApiException, FApiShellException;
}
