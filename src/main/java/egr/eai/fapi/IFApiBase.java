package egr.eai.fapi;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;

/**
 * Basic FApi operations.
 */
public interface IFApiBase
{
    /**
     * Initialize the communication with the FAPI core.
     *
     * @param location Application path
     * @param licenseCode License code
     *
     * @throws FApiException
     * @throws FApiShellException
     */
    void initialize(final Path location, final String licenseCode) throws FApiException, FApiShellException;

    /**
     * Terminate the communication with the FAPI core. After this method has been called, the
     * established communication is closed and the IFApi instance must not be used anymore.
     *
     * @throws FApiException
     * @throws FApiShellException
     */
    void exit() throws FApiException, FApiShellException;

    /**
     * @return The charset that is used to pass String parameters to OPL/RPL
     */
    Charset getEncoding();

    /**
     * Query the version info of the software platform core.
     *
     * @return The version info
     *
     * @throws FApiException
     * @throws FApiShellException
     */
    VersionInfo getVersion() throws FApiException, FApiShellException;

    /**
     * Change the behavior of OPL/RPL with specific options.
     * 
     * @param options Configuration options
     *
     * @throws FApiException
     * @throws FApiShellException
     */
    void configure(final List<String> options) throws FApiException, FApiShellException;

    /**
     * Get the last error message.
     *
     * @return The error message
     *
     * @throws FApiException
     * @throws FApiShellException
     */
    String getLastErrorMessage() throws FApiException, FApiShellException;
    
    /**
     * Change the language.
     * 
     * @param language The 2-letter ISO 639 language code
     * 
     * @throws FApiException
     * @throws FApiShellException
     */
    void setLanguage( final String language ) throws FApiException, FApiShellException;

    /**
     * Reformat units.
     * 
     * @throws FApiException
     * @throws FApiShellException
     */
    void reformatUnits() throws FApiException, FApiShellException;

    /**
     * Register {@link IInteractionCallbacks}.
     *
     * @param i Instance
     */
    void addInteractionCallbacks(final IInteractionCallbacks i);

    /**
     * Unregister the instance.
     *
     * @param i Instance to remove
     */
    void removeInteractionCallbacks(final IInteractionCallbacks i);

    /**
     * Register {@link IViewCallbacks}.
     *
     * @param i The instance to add
     */
    void addViewCallbacks(final IViewCallbacks i);

    /**
     * Unregister the instance.
     *
     * @param i Instance to remove
     */
    void removeViewCallbacks(final IViewCallbacks i);

    /**
     * Register {@link IProgressCallbacks}.
     *
     * @param i The instance to add
     */
    void addProgressCallbacks(final IProgressCallbacks i);

    /**
     * Unregister the instance.
     *
     * @param i Instance to remove
     */
    void removeProgressCallbacks(final IProgressCallbacks i);

    /**
     * Register {@link ISystemCallbacks}.
     *
     * @param i The instance to add
     */
    void addSystemCallbacks(final ISystemCallbacks i);

    /**
     * Unregister the instance.
     *
     * @param i Instance to remove
     */
    void removeSystemCallbacks(final ISystemCallbacks i);

    /**
     * Register {@link IURLCallbacks}.
     *
     * @param i The instance to add
     */
    void addURLCallbacks(final IURLCallbacks i);

    /**
     * Unregister the instance.
     *
     * @param i Instance to remove
     */
    void removeURLCallbacks(final IURLCallbacks i);

    /**
     * Register {@link IFormatUnitCallbacks}.
     *
     * @param i The instance to add
     */
    void addFormatUnitCallbacks(final IFormatUnitCallbacks i);

    /**
     * Unregister the instance.
     *
     * @param i Instance to remove
     */
    void removeFormatUnitCallbacks(final IFormatUnitCallbacks i);

    /**
     * Register {@link IOutputCallbacks}.
     *
     * @param i The instance to add
     */
    void addOutputCallbacks(final IOutputCallbacks i);

    /**
     * Unregister the instance.
     *
     * @param i Instance to remove
     */
    void removeOutputCallbacks(final IOutputCallbacks i);

    /**
     * Register {@link IRenderCallbacks}.
     *
     * @param i The instance to add
     */
    void addRenderCallbacks(final IRenderCallbacks i);

    /**
     * Unregister the instance.
     *
     * @param i Instance to remove
     */
    void removeRenderCallbacks(final IRenderCallbacks i);

    /**
     * Register {@link IDatabaseCallbacks}.
     *
     * @param i The instance to add
     */
    void addDatabaseCallbacks(final IDatabaseCallbacks i);

    /**
     * Unregister the instance.
     *
     * @param i Instance to remove
     */
    void removeDatabaseCallbacks(final IDatabaseCallbacks i);
}
