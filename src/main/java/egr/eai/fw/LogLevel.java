/*
 * Seven levels from Fatal to Debug, each fixed to whether it uses error output: Fatal, Error,
 * Warning and Debug do.
 */
package egr.eai.fw;

public enum LogLevel
{
    Fatal(true),
    Error(true),
    Warning(true),
    Notice(false),
    Info(false),
    Config(false),
    Debug(true);

    public boolean useErrorOutput() {
        return m_errOut;
    }
    
    private LogLevel(boolean errOut) {
        m_errOut = errOut;
    }

    private final boolean m_errOut;
}

// end of file
