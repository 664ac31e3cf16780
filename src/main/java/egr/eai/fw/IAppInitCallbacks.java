package egr.eai.fw;

/**
 * Application initialization callbacks.
 */
public interface IAppInitCallbacks
{
    /**
     * Sets the application name.
     */
    public void setApplicationName();

    /**
     * Loads the required translations.
     */
    public void loadTranslations();
}
