package egr.eai.fapi;

import java.nio.file.Path;

/**
 * Easynet shell interface.
 */
public interface IFApiShell extends IFApiBase
{
    // ---- settings ----
    
    /**
     * Set 'exit on error' flag.
     * When this flag is set then all errors in listener thread cause immediate exit.
     *
     * @param flag Exit on error flag (true or false).
     */
    void setExitOnError(boolean flag);

    /**
     * Get 'exit on error' flag.
     * When this flag is set then all errors in listener thread cause immediate exit.
     *
     * @return Boolean Exit on error flag (true or false).
     */
    boolean getExitOnError();

    /**
     * Set 'callbacks enable' option.
     * When this option turns off then all callbacks from EasyNet Geometry Library are disabled.
     *
     * @param onoff Enable callbacks flag (true or false).
     */
    void setCallbacksEnabled(boolean onoff);

    /**
     * Get 'callbacks enable' flag.
     */
    boolean getCallbacksEnabled();

    /**
     * Set 'command timeout' option.
     * This option specifies how long scripter is expected to wait
     * for particular API call to return and complete.
     *
     * @param period Command timeout period in milliseconds.
     */
    void setCommandTimeout(int period);

    /**
     * Get 'command timeout' option.
     * This option specifies how long scripter is expected to wait
     * for particular API call to return and complete.
     *
     * @return Int Command timeout period in milliseconds.
     */
    int getCommandTimeout();

    /**
     * Set 'max data seg size' option.
     * This option specifies maximum size for the data segment.
     *
     * @param value Maximum size in bytes.
     */
    void setMaximumDataSegmentSize(long value);

    /**
     * Get 'max data seg size' option.
     * This option specifies maximum size for the data segment.
     *
     * @return Long Maximum size in bytes.
     */
    long getMaximumDataSegmentSize();

    // ---- log ----
    
    /**
     * Set name of log file (not the script file).
     * Log file will include all commands.
     *
     * @param path Fully qualified pathname of the log file.
     */
    void setLogFile(Path path);

    /**
     * Start log file. See {@code setLogFile}.
     */
    void startLogging();

    /**
     * Stop log file.
     */
    void stopLogging();

    /**
     * Check for active state of log file.
     *
     * @return Boolean True if logging is active.
     */
    boolean isLogging();
}
