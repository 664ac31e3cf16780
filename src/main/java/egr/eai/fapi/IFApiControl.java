package egr.eai.fapi;

import egr.eai.exceptions.EAIException;

import java.util.List;

/**
 * Methods related to OPL/RPL interaction. Some of these methods are needed only in rare cases.
 * 
 * 
 */
public interface IFApiControl
{
    /**
     * Arrange to rebuild all display lists.
     * 
     * @throws EAIException
     */
    void rebuildDisplayLists() throws EAIException;

    /**
     * Record interaction to a file.
     * 
     * @param recFilePath
     *            Where to record
     * @param flags
     *            Recording flags
     * @throws EAIException
     */
    void record(final String recFilePath, final List<String> flags) throws EAIException;

    /**
     * Test for a registered feature.
     * 
     * @param key The feature key
     * 
     * @return The feature value
     * @throws FApiException
     * @throws FApiShellException
     */
    String queryFeature( final String key ) throws FApiException, FApiShellException;
}
