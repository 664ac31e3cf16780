package egr.eai.fw;

/**
 * Allows to execute code just before the application terminates.
 */
public interface IAppCloseHook
{
    /**
     * A method will be called just before the application terminates.
     */
    public void appCloseHook();
}
