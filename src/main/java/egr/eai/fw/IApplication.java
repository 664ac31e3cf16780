package egr.eai.fw;

import egr.eai.exceptions.OperationNotSupportedException;
import egr.eai.fw.licensing.ILicenseManager;
import egr.eai.fw.licensing.LicenseManagementException;
import egr.eai.fw.licensing.LicenseManagerCommunicationException;
import egr.eai.fw.licensing.LicenseManagerInitializationException;
import egr.eai.types.Version;
import egr.generic.ObjectKey;

import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * An ECO-Framework based application.
 */
public interface IApplication
{
    /**
     * Offer a QUIT dialog; asks "really quit?".
     */
    static final int QUIT_DEFAULT = 0;

    /**
     * Hide the cancel button and only offer yes/no to the user.
     */
    static final int QUIT_NO_CANCEL = 1;

    /**
     * Hide the save button.
     */
    static final int QUIT_DONT_SAVE = 2;

    /**
     * Save is mandatory.
     */
    static final int QUIT_ALWAYS_SAVE = 4;

    /**
     * Save-level for closing any project.
     */
    static final int PROJECT_CLOSE_LEVEL = 1000;

    /**
     * Applications that maintain units should save them at this level.
     */
    static final int UNITS_SAVE_LEVEL = 2000;

    /**
     * Applications that use project items should stop all operations on that item at this level.
     */
    static final int PROJECT_SAVE_LEVEL = 3000;

    /**
     * Applications that maintain product settings should save them at this level.
     */
    static final int PRODUCT_SETTINGS_SAVE_LEVEL = 8000;

    /**
     * Applications that maintain manufacturer settings should save them at this level.
     */
    static final int MANUFACTURER_DB_SAVE_LEVEL = 8100;

    /**
     * Applications that maintain user data should save them at this level. <em>User data means changes done in the install directory.</em>
     */
    static final int USER_DATA_SAVE_LEVEL = 8500;

    /**
     * Applications that maintain GUI settings should save them at this level.
     */
    static final int GUI_SETTINGS_SAVE_LEVEL = 9000;

    /**
     * Applications that maintain currencies and baskets let them unloaded at this level.
     */
    static final int BASKET_CURRENCY_SAVE_LEVEL = 7900;

    /**
     * Applications that maintain baskets and settings let them unloaded at this level.
     */
    static final int BASKET_SETTINGS_SAVE_LEVEL = 7900;

    /**
     * Returns the startup file.
     * 
     * @return the startup file
     */
    IStartupFile getStartupFile();

    /**
     * Returns the root directory where the application is located.
     * 
     * @return the root directory
     */
    Path getRootDir();

    /**
     * Returns the {@code bin} sub directory.
     * 
     * @return the bin directory
     */
    Path getBinDir();

    /**
     * Returns the {@code lib} sub directory.
     * 
     * @return the lib directory
     */
    Path getLibDir();

    /**
     * Returns the {@code etc} sub directory.
     * 
     * @return the etc directory
     */
    Path getEtcDir();

    /**
     * Returns the user application directory.
     * 
     * @return the user application directory
     */
    Path getUserAppDir();

    /**
     * Returns the help sub directory.
     * 
     * @return -
     */
    Path getHelpDir();

    /**
     * Returns the log sub directory.
     * 
     * @return -
     */
    Path getLogDir();

    /**
     * Returns the user ECO-Framework directory.
     * 
     * @return the user ECO-Framework directory
     */
    Path getUserEAIDir();

    /**
     * Returns the tmp sub directory.
     * 
     * @return -
     */
    Path getTmpDir();

    /**
     * Returns the application locale.
     * 
     * @return the ECO-Framework's locale
     */
    ILocale getLocale();

    /**
     * Returns the application time zone.
     * 
     * @return the time zone
     */
    ZoneId getTimeZone();

    /**
     * Returns the log handler.
     * 
     * @return the log handler
     */
    ILogHandler getLogHandler();

    /**
     * Returns the event dispatcher.
     * 
     * @return the dispatcher
     */
    IEventDispatcher getEventDispatcher();

    /**
     * Returns the ECO-Framework's message box.
     * 
     * @return the ECO-Framework's message box
     */
    IMessageBox getMessageBox();

    /**
     * Returns the application name.
     * 
     * @return the application name
     */
    String getApplicationName();

    /**
     * Returns the product vendor key.
     * 
     * @return the product vendor key
     */
    String getVendorKey();

    /**
     * Returns the application key.
     * 
     * @return the product application key
     */
    String getApplicationKey();

    /**
     * Returns the application version.
     * 
     * @return the version
     */
    Version getVersion();

    /**
     * Returns the product version name.
     * 
     * @return the version name
     */
    String getVersionName();

    /**
     * Returns the application profile.
     * 
     * @return -
     */
    IAppProfile getProfile();

    /**
     * Returns the application properties.
     * 
     * @return the property set
     * @throws OperationNotSupportedException
     *             is thrown if the operation is not available according to the current feature set and its flags
     */
    IAppProperties getProperties() throws OperationNotSupportedException;

    /**
     * Returns the configuration data that was passed via the startup file to the application.
     * 
     * @param type
     *            the expected type
     * @param defaultSupplier
     *            the default value supplier is used when no configuration data are available
     * @return the configuration data
     */
    <T> T getConfigurationData(Class<T> type, Supplier<T> defaultSupplier);

    /**
     * Returns the application's feature set.
     * 
     * @return the feature set
     * @throws OperationNotSupportedException
     *             must be thrown if the operation is not available according to the current feature set and its flags
     * @throws LicenseManagementException
     *             is thrown if the license could not be obtained from the license manager
     */
    IFeatureSet getFeatureSet() throws OperationNotSupportedException, LicenseManagementException;

    /**
     * Quit the application.
     * 
     * @param mode
     *            the quit mode
     */
    void quit(int mode);

    /**
     * Installs a callout that is called only when the application is idle.
     * 
     * @param callout
     *            the callout to be registered
     * @return the registration key
     * @see #removeIdleCallout(ObjectKey)
     * @see #isIdleCalloutSupported()
     */
    ObjectKey registerIdleCallout(IIdleCallout callout);

    /**
     * Removes a registered idle callout that was identified with the given registration key.
     * 
     * @param handle
     *            the registration key
     * @see #registerIdleCallout(IIdleCallout)
     * @see #isIdleCalloutSupported()
     */
    void removeIdleCallout(ObjectKey handle);

    /**
     * Tests whether or not the application supports idle callouts.
     *
     * @return whether or not the application supports idle callouts
     * @see #registerIdleCallout(IIdleCallout)
     */
    boolean isIdleCalloutSupported();

    /**
     * Installs a callout that is called periodically.
     *
     * @param callout
     *            the callout to be registered
     * @param period
     *            is the delay between successive invocations
     * @param name
     *            is an identifier for the callout
     * @return the registration key
     * @see #removeTimerCallout(ObjectKey)
     */
    ObjectKey registerTimerCallout(ITimerCallout callout, Duration period, String name);

    /**
     * Removes a registered timer callout that was identified with the given registration key.
     *
     * @param handle
     *            the registration key
     * @see #registerTimerCallout(ITimerCallout, Duration, String)
     */
    void removeTimerCallout(ObjectKey handle);

    /**
     * Returns statistics for all registered callouts.
     * 
     * @return the statistics
     */
    Map<String, CalloutStat> getCalloutStats();

    /**
     * Adds an application close dialog that is called before the application terminates.
     * 
     * @param level
     *            is the intended level
     * @param dialog
     *            is the application close dialog
     */
    void addAppCloseDialog(int level, IAppCloseDialog dialog);

    /**
     * Removes a registered application close dialog.
     * 
     * @param dialog
     *            is the application close dialog
     */
    void removeAppCloseDialog(IAppCloseDialog dialog);

    /**
     * Adds an application close hook that is called just before application termination.
     * 
     * @param level
     *            the level
     * @param hook
     *            the hook to be called back
     */
    void addAppCloseHook(int level, IAppCloseHook hook);

    /**
     * Removes a registered close application close hook.
     * 
     * @param hook
     *            the hook to be removed
     */
    void removeAppCloseHook(IAppCloseHook hook);

    /**
     * Returns the application's registry (<b>a part of the persistence mechanism</b>). The registry offers a pool where configuration
     * data can be stored and constantly managed; it is not a replacement for a configuration file.
     * 
     * @return the registry tree
     */
    IRegistry getRegistry();

    /**
     * Gets a list of loaded modules.
     * 
     * @return a list with modules
     */
    List<? extends IModule> getModules();

    /**
     * Gets the module that implements the given module type.
     * 
     * @param type
     *            is the requested module type
     * @return a reference to the module with the given type or {@code null}.
     */
    <T extends IModule> T getModule(Class<T> type);

    /**
     * Returns the module when it owns the active window of the application.
     * 
     * @return the module that owns the currently active window.
     */
    IModule getActiveModule();

    /**
     * Adds a main window listener.
     * 
     * @param listener
     *            is the listener to be added
     */
    void addMainWindowListener(IMainWindowListener listener);

    /**
     * Removes a main window listener.
     * 
     * @param listener
     *            is the listener to be removed
     */
    void removeMainWindowListener(IMainWindowListener listener);

    /**
     * Get application license manager.
     * 
     * @return an instance of the license manager or {@code null} if this application
     *         does not support licensing.
     * @throws LicenseManagerInitializationException
     *             thrown when the license manager could not be initialized
     * @throws LicenseManagerCommunicationException
     *             thrown when could not connect to the license manager
     */
    ILicenseManager getLicenseManager() throws LicenseManagerInitializationException, LicenseManagerCommunicationException;

    /**
     * Returns the plug-in manager of the application.
     * 
     * @return the plug-in manager
     */
    IPluginManager getPluginManager();

    /**
     * Handles a progress session begin.
     * 
     * @param message
     *            is the message to display
     * @return the progress Id to be handed to stopProgress, or 0 if no progress will be displayed
     */
    int startProgress(String message);

    /**
     * Handles a progress session end.
     * 
     * @param id
     *            is the progess Id returned by startProgress, or 0 if no progress will be displayed
     */
    void stopProgress(int id);

    /**
     * Handles a progress update.
     * 
     * @param id
     *            is the progess Id returned by startProgress
     * @param progress
     *            the progress, should be in the range 0.0,1.0
     * @param total
     *            the total progress, ignored if < 0
     */
    void progress(int id, double progress, double total);

    /**
     * Sets the wait cursor.
     */
    void setWaitCursor();

    /**
     * Unsets the wait cursor.
     */
    void unsetWaitCursor();

    /**
     * Tests whether or not the wait cursor is set.
     *
     * @return whether or not the wait cursor is set
     * @see #setWaitCursor()
     * @see #unsetWaitCursor()
     * @see #hideWaitCursor()
     * @see #restoreWaitCursor(int)
     */
    boolean isWaitCursor();

    /**
     * Sync the wait cursor, part of late initialization.
     */
    void syncWaitCursor();

    /**
     * Hides the wait cursor for later restoration.
     * 
     * @return id of hidden wait cursor, 0 if the wait cursor was not set
     * @see #restoreWaitCursor(int)
     */
    int hideWaitCursor();

    /**
     * Restores the wait cursor.
     * 
     * @param oldOverrideCount
     *            value received by hideWaitCursor
     */
    void restoreWaitCursor(int oldOverrideCount);

    /**
     * Gets the application service of the given type.
     *
     * @param serviceClass
     *            the service type
     * @return a reference to the application service supporting the given type or {@code null}.
     * @throws ServiceNotSupportedException
     *             is thrown when the specific service is not supported
     */
    <T extends IService> T getAppService(Class<T> serviceClass) throws ServiceNotSupportedException;

    /**
     * Attempts to get a service.
     *
     * @param type
     *            the service type
     * @return a reference to the service implementing the given type or {@code null} if not available.
     */
    public <T extends IService> T tryGetAppService(Class<T> type);

    /**
     * Returns an interface for getting runtime-specific information.
     * <p>
     * This is OPTIONAL API.
     *
     * @return the system information, or {@code null}
     */
    public default ISystemInfo getSystemInfo()
    {
        // The default for implementations that offer no runtime information. Callers must handle
        // null here, because no exception is thrown.
        return null;
    }
}
